/*
 * Holds one blocked number with its label and reject/reply flags, and converts it to and from a
 * JSONObject using the same four keys.
 */
package kr.torlatix.callback

import org.json.JSONObject

// ── 자동 차단 ──
data class BlockEntry(
    val phone: String,
    val label: String = "",
    val autoReject: Boolean = true,   // 전화 자동 거절
    val sendMsg: Boolean = false      // 차단 문자 회신
) {
    fun toJson(): JSONObject = JSONObject()
        .put("phone", phone).put("label", label)
        .put("autoReject", autoReject).put("sendMsg", sendMsg)
    companion object {
        // Missing keys fall back to an empty string, autoReject true and sendMsg false, the same
        // as the constructor defaults.
        fun fromJson(o: JSONObject) = BlockEntry(
            o.optString("phone"), o.optString("label"),
            o.optBoolean("autoReject", true), o.optBoolean("sendMsg", false))
    }
}
