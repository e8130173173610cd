package kr.torlatix.callback.rec

import android.content.Context

/**
 * whisper 미설치 시 사용되는 폴백 엔진.
 *
 *  - transcribe 호출 시 IllegalStateException 으로 미설치 상태를 알린다.
 */
object NotInstalledStt : SttEngine {
    override val installed = false
    override val name = "미설치"

    override fun transcribe(ctx: Context, audioUri: String, progress: ProgressSink?): SttResult {
        throw IllegalStateException("음성인식 엔진(whisper)이 아직 설치되지 않았습니다")
    }
}
