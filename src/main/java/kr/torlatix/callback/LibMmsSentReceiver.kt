package kr.torlatix.callback

import android.content.Context
import android.content.Intent
import com.klinker.android.send_message.MmsSentReceiver

/**
 * 라이브러리 MMS 발송 결과 콜백.
 *
 * oneShot은 일회용 콜백 — 결과가 오면 호출 전에 비운다.
 * 발송 후 5분 이내의 결과이고 알림이 켜져 있으면 결과를 알림으로 띄운다.
 */
class LibMmsSentReceiver : MmsSentReceiver() {

    override fun onMessageStatusUpdated(context: Context, intent: Intent, resultCode: Int) {
        // Cleared before invoking, so a second status update cannot run the same callback again.
        val cb = oneShot
        oneShot = null
        cb?.invoke(resultCode)
        val at = Store.sp(context).getLong(Sender.KEY_MMS_AT, 0L)
        // Notifies only within 300,000 ms of the recorded dispatch time. 0 means none recorded.
        if (at > 0 && System.currentTimeMillis() - at <= 5 * 60_000L) {
            // A missing preference counts as enabled.
            if (!Store.b(context, Sender.KEY_MMS_NOTIFY, true)) return
            val title = context.getString(R.string.send_mms_label)
            if (resultCode == android.app.Activity.RESULT_OK) {
                Notif.result(context, title, context.getString(R.string.send_mms_done))
            } else {
                Notif.result(context, title, context.getString(R.string.send_mms_fail, resultCode))
            }
        }
    }

    companion object {
        @Volatile
        var oneShot: ((resultCode: Int) -> Unit)? = null
    }
}
