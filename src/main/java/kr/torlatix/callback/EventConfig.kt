/*
 * Holds one event's independent sending settings as a mutable data class and converts them to and
 * from org.json objects. toJson writes each field under a key spelled like the field, and fromJson
 * reads the same keys back. Any absent or unusable value is taken from a supplied defaults
 * instance. dedupSecs works out the effective duplicate-suppression window from the two dedup
 * fields.
 */
package kr.torlatix.callback

import org.json.JSONArray
import org.json.JSONObject

// 이벤트별 독립 발송 설정
data class EventConfig(
    var enabled: Boolean = false,
    var confirmBefore: Boolean = false,     // 관리자 확인 후 발송 (홀드)
    var notifyAfter: Boolean = true,        // 발송 후 관리자 알림
    var confirmSeconds: Int = 0,            // 확인 대기 시간(초)
    var dedupHours: Int = 24,               // 중복 방지 시간(시간 단위)
    var dedupSeconds: Long = 0,             // >0 이면 dedupHours 를 무시하고 이 초를 사용
    var banDays: List<Int> = listOf(),      // 금지 요일
    var banStart: String = "",              // 금지 시간 시작 HH:MM
    var banEnd: String = "",                // 금지 시간 끝 HH:MM
    var title: String = "",
    var body: String = "",
    var sendMethod: String = "text",          // text | image | text+image
    var imageUris: List<String> = listOf(),   // 발송할 이미지 URI들
    var textPosition: String = "top",         // top(텍스트 위) | bottom(텍스트 아래)
    var rejectKeyword: Boolean = false,       // 금지 키워드 포함 문의면 발송 거부
    var keywords: List<String> = listOf(),    // 금지 키워드 목록
    var variants: List<MsgVariant> = listOf(), // 추가 메시지 변형
    var attachCard: Boolean = false           // 발송 시 예약카드 함께 전송
) {
    /**
     * A positive dedupSeconds wins, and zero or negative falls back to hours. The hours are
     * converted to Long before multiplying, so large hour counts do not overflow Int. Example:
     * dedupHours 24 with dedupSeconds 0 gives 86400, while dedupSeconds 90 gives 90 whatever the
     * hours.
     */
    fun dedupSecs(): Long = if (dedupSeconds > 0) dedupSeconds else dedupHours.toLong() * 3600

    /**
     * Key names here must match those read in fromJson, or the value silently reloads as the
     * default.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled).put("confirmBefore", confirmBefore).put("notifyAfter", notifyAfter)
        .put("confirmSeconds", confirmSeconds).put("dedupHours", dedupHours).put("dedupSeconds", dedupSeconds)
        .put("banDays", toIntArr(banDays)).put("banStart", banStart).put("banEnd", banEnd)
        .put("title", title).put("body", body).put("sendMethod", sendMethod)
        .put("imageUris", toArr(imageUris)).put("textPosition", textPosition)
        .put("rejectKeyword", rejectKeyword).put("keywords", toArr(keywords))
        .put("variants", toVarArr(variants))
        .put("attachCard", attachCard)

    companion object {
        fun fromJson(o: JSONObject?, defaults: EventConfig = EventConfig()): EventConfig {
            // Returns the defaults argument itself, not a copy, so changes to the result also
            // change that instance.
            if (o == null) return defaults
            // List fields use optJSONArray, so a non-array value falls back to the default list,
            // while any present array, even an empty one, replaces it.
            return EventConfig(
                enabled = o.optBoolean("enabled", defaults.enabled),
                confirmBefore = o.optBoolean("confirmBefore", defaults.confirmBefore),
                notifyAfter = o.optBoolean("notifyAfter", defaults.notifyAfter),
                confirmSeconds = o.optInt("confirmSeconds", defaults.confirmSeconds),
                dedupHours = o.optInt("dedupHours", defaults.dedupHours),
                dedupSeconds = o.optLong("dedupSeconds", defaults.dedupSeconds),
                banDays = o.optJSONArray("banDays")?.let { intList(it) } ?: defaults.banDays,
                banStart = o.optString("banStart", defaults.banStart),
                banEnd = o.optString("banEnd", defaults.banEnd),
                title = o.optString("title", defaults.title),
                body = o.optString("body", defaults.body),
                sendMethod = o.optString("sendMethod", defaults.sendMethod),
                imageUris = o.optJSONArray("imageUris")?.let { strList(it) } ?: defaults.imageUris,
                textPosition = o.optString("textPosition", defaults.textPosition),
                rejectKeyword = o.optBoolean("rejectKeyword", defaults.rejectKeyword),
                keywords = o.optJSONArray("keywords")?.let { strList(it) } ?: defaults.keywords,
                variants = o.optJSONArray("variants")?.let { a ->
                    (0 until a.length()).mapNotNull {
                        // An entry that is not an object or fails to parse is dropped instead of
                        // aborting the whole load. For example, an array holding one valid object
                        // and a number yields one variant.
                        try { MsgVariant.fromJson(a.getJSONObject(it)) } catch (e: Exception) { null }
                    }
                } ?: defaults.variants,
                attachCard = o.optBoolean("attachCard", defaults.attachCard)
            )
        }
    }
}
