package kr.torlatix.callback.rec

/** 구간별 전사 텍스트 */
data class Seg(val startMs: Long, val endMs: Long, val text: String)
