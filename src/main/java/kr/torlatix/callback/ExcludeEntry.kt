/*
 * Pairs an exclusion value with an optional display label and converts it to and from a two-key
 * JSON object.
 */
package kr.torlatix.callback

import org.json.JSONObject

// 제외 대상 항목 (value + 표시용 label)
data class ExcludeEntry(val value: String, val label: String = "") {
    fun toJson(): JSONObject = JSONObject().put("value", value).put("label", label)
    companion object {
        fun fromJson(o: JSONObject): ExcludeEntry =
            ExcludeEntry(o.optString("value"), o.optString("label"))
    }
}
