package kr.torlatix.callback

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 문자 전송 결과(성공/실패)를 받아 알림으로 사용자에게 알린다.
 */
class SmsSentReceiver : BroadcastReceiver() {

    companion object {
        /** 문자 전송 결과 브로드캐스트 액션 문자열. */
        const val ACTION = "kr.torlatix.callback.SMS_SENT"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing or blank "label" extra falls back to the app name.
        val label = intent.getStringExtra("label").let { if (it.isNullOrBlank()) ctx.getString(R.string.app_name) else it }
        // Any result other than RESULT_OK is reported as a failure, showing the numeric code.
        if (resultCode == Activity.RESULT_OK) {
            Notif.result(ctx, label, ctx.getString(R.string.send_done))
        } else {
            // 실패 시 resultCode 값을 함께 표시
            Notif.result(ctx, label, ctx.getString(R.string.send_carrier_fail, resultCode))
        }
    }
}
