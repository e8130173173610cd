package kr.torlatix.callback

import org.json.JSONObject

/** 자동 전달 설정 (부재중/문자/알림 종류별). */
data class ForwardConfig(
    val enabled: Boolean = false,
    val targetPhones: List<String> = emptyList(),
    val noAnswerSec: Int = 0,              // 전달 전 대기(초, 0~60)
    val ringAll: Boolean = false,          // 모든 번호로 / 첫 번호만
    val failTransferMode: String = "",     // "" 중단, "next" 다음 번호로
    val sendBusyMsg: Boolean = false       // 전달 결과 알림
) {
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled).put("targetPhones", toArr(targetPhones))
        .put("noAnswerSec", noAnswerSec).put("ringAll", ringAll)
        .put("failTransferMode", failTransferMode).put("sendBusyMsg", sendBusyMsg)

    companion object {
        fun fromJson(o: JSONObject) = ForwardConfig(
            o.optBoolean("enabled", false),
            o.optJSONArray("targetPhones")?.let { strList(it) } ?: emptyList(),
            o.optInt("noAnswerSec", 0), o.optBoolean("ringAll", false),
            o.optString("failTransferMode", ""), o.optBoolean("sendBusyMsg", false)
        )
    }
}
