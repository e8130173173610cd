/*
 * Round-trips one saved link's id, label and url through a JSONObject, and fromJson reads absent
 * keys as empty strings via optString.
 */
package kr.torlatix.callback

import org.json.JSONObject

/** 메시지에 삽입할 자주 쓰는 링크 1건. */
data class MyLink(val id: String, var label: String, var url: String) {
    fun toJson() = JSONObject().put("id", id).put("label", label).put("url", url)

    companion object {
        fun fromJson(o: JSONObject) = MyLink(o.optString("id"), o.optString("label"), o.optString("url"))
    }
}
