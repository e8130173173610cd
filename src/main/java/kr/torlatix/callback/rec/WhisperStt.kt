/*
 * Local speech-to-text that decodes audio to 16 kHz mono floats and hands them, with thread and
 * throttle settings, to the native Whisper call. It parses the newline-separated output into plain
 * text plus timed segments. activateIfReady registers an instance with RecEngines only once the
 * model is installed and the native library has loaded.
 */
package kr.torlatix.callback.rec

import android.content.Context

/**
 * 로컬 STT: Whisper.cpp(large-v3-turbo, JNI 네이티브). 언어는 "auto"(언어 감지).
 */
class WhisperStt(private val modelPath: String) : SttEngine {

    override val name = "whisper large-v3-turbo"

    override val installed: Boolean = true   // 생성은 모델 설치 후에만

    override fun transcribe(ctx: Context, audioUri: String, progress: ProgressSink?): SttResult {
        val pcm = AudioDecoder.decodeTo16kMonoFloat(ctx, audioUri)
            ?: throw IllegalStateException("")
        if (pcm.isEmpty()) throw IllegalStateException("인식할 오디오가 없습니다")

        // 출력: 세그먼트별 "시작ms, 끝ms, 텍스트" 3필드 또는 텍스트만
        val (t, throttle) = RecTuning.threadsAndThrottle(ctx)
        val out = NativeBridge.transcribe(modelPath, pcm, "auto", t, progress, throttle)
            ?: throw IllegalStateException("자막 생성 실패(엔진)")

        val segs = ArrayList<Seg>()
        val sb = StringBuilder()
        for (ln in out.split('\n')) {
            if (ln.isBlank()) continue
            // limit = 3 keeps any tabs inside the text field, so "1000\t2500\thello" becomes
            // Seg(1000, 2500, "hello"). A line with fewer fields goes into the text only and adds
            // no segment.
            val parts = ln.split('\t', limit = 3)
            if (parts.size >= 3) {
                val s = parts[0].toLongOrNull() ?: 0L
                // If the end field does not parse, it falls back to the start, which gives a
                // zero-length segment.
                val e = parts[1].toLongOrNull() ?: s
                val tx = parts[2].trim()
                if (tx.isNotEmpty()) { segs.add(Seg(s, e, tx)); sb.append(tx).append(' ') }
            } else sb.append(ln.trim()).append(' ')
        }
        val text = sb.toString().trim()
        return SttResult(text, segs, pcm, pcm.size)
    }

    companion object {
        /** 모델이 설치돼 있고 네이티브 라이브러리가 로드되면 엔진 등록. */
        fun activateIfReady(ctx: Context): Boolean {
            if (!ModelManager.isWhisperInstalled(ctx)) return false
            if (!NativeBridge.ensureLoaded()) return false
            RecEngines.setStt(WhisperStt(ModelManager.whisperFile(ctx).absolutePath))
            return true
        }
    }
}
