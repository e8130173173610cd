/*
 * Round-trips one saved image's id, label and uri through a JSONObject, and fromJson reads absent
 * keys as empty strings via optString.
 */
package kr.torlatix.callback

import org.json.JSONObject

/** 자주 쓰는 이미지 1건. */
data class MyImage(val id: String, var label: String, var uri: String) {
    fun toJson() = JSONObject().put("id", id).put("label", label).put("uri", uri)

    companion object {
        fun fromJson(o: JSONObject) = MyImage(o.optString("id"), o.optString("label"), o.optString("uri"))
    }
}
