package kr.torlatix.callback.rec

/** 진행률 콜백. 기본 구현은 아무것도 하지 않는다. */
interface ProgressSink {
    /**
     * Default no-ops let a sink override only the callbacks it needs.
     */
    fun stt(pct: Int) {}
    fun summaryToken(tokens: Int, tokPerSec: Float) {}
}
