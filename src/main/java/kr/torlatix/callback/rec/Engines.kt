package kr.torlatix.callback.rec

import android.content.Context

/** 음성인식 엔진: 녹음 URI → 전사 텍스트 + 구간. */
interface SttEngine {
    val name: String
    val installed: Boolean
    fun transcribe(ctx: Context, audioUri: String, progress: ProgressSink?): SttResult
}

/** 요약 엔진: 전사 텍스트 → 요약 블록 텍스트. */
interface SummaryEngine {
    val name: String
    val installed: Boolean
    fun summarize(ctx: Context, transcript: String, progress: ProgressSink?): String
}

/** 전사 결과. pcm/sampleCount 는 Opus 보관에 다시 쓰는 16kHz 모노 샘플. */
class SttResult(val text: String, val segments: List<Seg>, val pcm: FloatArray? = null, val sampleCount: Int = 0)

/** 현재 쓰이는 엔진. 모델 설치·활성화 전에는 미설치 엔진. */
object RecEngines {
    @Volatile var stt: SttEngine = NotInstalledStt
        private set
    @Volatile var summary: SummaryEngine = NotInstalledSummary

    fun setStt(e: SttEngine) { stt = e }
}
