package kr.torlatix.callback

import org.json.JSONObject

/** 시간대별 메시지 변형: 요일(0=일..6=토, 비면 매일), 시작/끝 "H:MM", 본문. */
data class MsgVariant(
    val days: List<Int> = emptyList(),
    val start: String = "",
    val end: String = "",
    val body: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("days", toIntArr(days)).put("start", start).put("end", end).put("body", body)

    companion object {
        fun fromJson(o: JSONObject) = MsgVariant(
            o.optJSONArray("days")?.let { intList(it) } ?: emptyList(),
            o.optString("start"), o.optString("end"), o.optString("body")
        )
    }
}
