package kr.torlatix.callback.rec

import android.content.Context

/**
 * Gemma 미설치 시 폴백. NotInstalledStt 와 동일한 의도 —
 * installed 는 false, summarize 는 거부.
 */
object NotInstalledSummary : SummaryEngine {
    override val installed = false
    override val name = "미설치"

    override fun summarize(ctx: Context, transcript: String, progress: ProgressSink?): String {
        throw IllegalStateException("요약 엔진(Gemma)이 아직 설치되지 않았습니다")
    }
}
