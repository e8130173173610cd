package kr.torlatix.callback.rec

import android.content.Context

/**
 * gemma-4-E2B 기반 온디바이스 한국어 요약. NativeBridge.summarize 래퍼.
 * 지시문은 [RecConfig.SUMMARY_INSTRUCTION] 고정.
 */
class LlamaSummary(private val modelPath: String) : SummaryEngine {
    override val name = "gemma-4-E2B"
    override val installed = true

    override fun summarize(
        ctx: Context,
        transcript: String,
        progress: ProgressSink?
    ): String {
        // 앞 5000자만 투입.
        val body = if (transcript.length > 5000) transcript.substring(0, 5000) else transcript
        val prompt = RecConfig.SUMMARY_INSTRUCTION + "\n\n[통화 내용]\n" + body
        val (th, sleepMs) = RecTuning.threadsAndThrottle(ctx)
        val r = NativeBridge.summarize(modelPath, prompt, 512, th, progress, sleepMs)
            ?: throw IllegalStateException("요약 생성 실패(엔진)")
        return r.trim()
    }

    companion object {
        /** 요약 모델이 설치되어 있으면 NativeBridge 를 로드해 RecEngines 에 주입. 반환=활성 여부. */
        fun activateIfReady(ctx: Context): Boolean {
            if (!ModelManager.isGemmaInstalled(ctx)) return false
            if (!NativeBridge.ensureLoaded()) return false
            RecEngines.summary = LlamaSummary(ModelManager.gemmaFile(ctx).absolutePath)
            return true
        }
    }
}
