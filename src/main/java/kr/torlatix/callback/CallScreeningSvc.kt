/*
 * Decides from the block list whether to reject an incoming call before it rings. A matching entry
 * with autoReject disallows the call and hides its notification, while the call log entry is kept.
 */
package kr.torlatix.callback

import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * 자동 차단 — 전화가 울리기 전 단계에서 차단 목록에 따라 거절/허용.
 */
class CallScreeningSvc : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        val ctx = applicationContext
        // With no handle the number is empty, so matching is skipped and the call is allowed.
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        val block = if (number.isNotBlank()) Blocklist.match(ctx, number) else null
        val reject = block?.autoReject == true
        val response = CallScreeningService.CallResponse.Builder()
            .setDisallowCall(reject)     // 전화 자체를 거절
            .setRejectCall(reject)
            .setSkipCallLog(false)       // 통화 로그 남김
            .setSkipNotification(reject)
            .build()
        respondToCall(callDetails, response)
        if (reject && block?.sendMsg == true && number.isNotBlank()) {
            Thread { Engine.blockMessage(ctx, number) }.start()
        }
    }
}
