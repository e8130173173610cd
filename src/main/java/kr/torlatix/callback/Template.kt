package kr.torlatix.callback

import org.json.JSONObject

/**
 * 메시지 템플릿.
 * textPosition: 사진이 있을 때 글씨 위치 (기본 "top").
 * attachCard: 사진 발송 시 카드 이미지로 첨부할지 (기본 false).
 */
data class Template(
    val id: String,
    var title: String,
    var body: String,
    var imageUris: List<String> = emptyList(),   // 복수 이미지
    var textPosition: String = "top",
    var attachCard: Boolean = false              // 사진 발송시 카드 이미지로 첨부
) {
    /**
     * Keys match the names fromJson reads, so a saved template reads back unchanged.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("body", body)
        put("imageUris", toArr(imageUris)); put("textPosition", textPosition)
        put("attachCard", attachCard)
    }
    companion object {
        /**
         * Missing keys fall back to empty id/title/body, no images, "top" and false, so older or
         * partial JSON still loads.
         */
        fun fromJson(o: JSONObject) = Template(
            o.optString("id"), o.optString("title"), o.optString("body"),
            o.optJSONArray("imageUris")?.strList() ?: emptyList(),
            o.optString("textPosition", "top"), o.optBoolean("attachCard", false)
        )
    }
}
