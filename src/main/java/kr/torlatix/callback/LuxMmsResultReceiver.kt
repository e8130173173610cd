package kr.torlatix.callback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LuxMmsResultReceiver : BroadcastReceiver() {

    /**
     * The slot is cleared before its callback runs, so each registered callback gets one result.
     * The notification setting defaults to on.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        val ok = resultCode == android.app.Activity.RESULT_OK
        // 1) 요청 건별 콜백
        oneShot?.let { cb -> oneShot = null; cb.invoke(resultCode) }
        // 2) 설정이 켜져 있으면 성공/실패 알림
        if (!Store.b(ctx, Sender.KEY_MMS_NOTIFY, true)) return

        val title = ctx.getString(R.string.send_mms_label)
        if (ok) {
            Notif.result(ctx, title, ctx.getString(R.string.send_mms_done))
        } else {
            Notif.result(ctx, title, ctx.getString(R.string.send_mms_fail, resultCode))
        }
    }

    /**
     * There is only one slot, so a newer registration replaces any callback still waiting for its
     * result.
     */
    companion object {
        /** OS 가 돌려주는 resultCode 를 "해당 요청"의 콜백에 넘기기 위한 일회용 슬롯 */
        @Volatile var oneShot: ((Int) -> Unit)? = null
    }
}
