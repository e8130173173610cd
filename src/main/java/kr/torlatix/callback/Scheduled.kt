/*
 * Holds one scheduled send as a mutable record and converts it to and from org.json objects for
 * storage. toJson writes each field under a key equal to its name, and fromJson reads those keys
 * back with the same defaults as the constructor, so older or partial JSON still loads. The lists
 * pass through the toArr/toIntArr and strList/intList helpers.
 */
package kr.torlatix.callback

import org.json.JSONArray
import org.json.JSONObject

/** 예약발송 1건. */
data class Scheduled(
    val id: String,
    var title: String,
    var body: String,
    var groupId: String = "",          // ''=개별번호(numbers), 그 외 그룹id
    var numbers: List<String> = emptyList(),
    var recurrence: String = "once",   // once / daily / weekly
    var days: List<Int> = emptyList(),
    var time: String = "09:00",        // HH:mm
    var dateMillis: Long = 0,          // once: 발송일
    var enabled: Boolean = true,
    var sendMethod: String = "text",
    var imageUris: List<String> = emptyList(),
    var textPosition: String = "top",          // 텍스트+이미지: top/bottom
    var attachCard: Boolean = false,           // 명함사진 붙여서 발송
    var reqCode: Int = 0                       // AlarmManager PendingIntent 요청코드
) {
    /**
     * Writes all fifteen fields, and each key must match the one read in fromJson, or that field
     * silently comes back as its default after a reload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("body", body).put("groupId", groupId)
        .put("numbers", toArr(numbers)).put("recurrence", recurrence)
        .put("days", toIntArr(days)).put("time", time).put("dateMillis", dateMillis)
        .put("enabled", enabled).put("sendMethod", sendMethod)
        .put("imageUris", toArr(imageUris)).put("textPosition", textPosition)
        .put("attachCard", attachCard).put("reqCode", reqCode)

    companion object {
        // Missing keys fall back to the constructor defaults, and optString without a fallback
        // gives an empty string for id, title, body and groupId. For example, {"id":"a"} loads
        // with recurrence "once", time "09:00", enabled true and empty lists.
        fun fromJson(o: JSONObject) = Scheduled(
            id = o.optString("id"), title = o.optString("title"), body = o.optString("body"),
            groupId = o.optString("groupId"),
            numbers = o.optJSONArray("numbers")?.strList() ?: emptyList(),
            recurrence = o.optString("recurrence", "once"),
            days = o.optJSONArray("days")?.intList() ?: emptyList(),
            time = o.optString("time", "09:00"),
            dateMillis = o.optLong("dateMillis", 0),
            enabled = o.optBoolean("enabled", true),
            sendMethod = o.optString("sendMethod", "text"),
            imageUris = o.optJSONArray("imageUris")?.strList() ?: emptyList(),
            textPosition = o.optString("textPosition", "top"),
            attachCard = o.optBoolean("attachCard", false),
            reqCode = o.optInt("reqCode", 0),
        )
    }
}
