package kr.torlatix.callback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** AlarmManager 알람 발화 → 해당 예약을 (활성모드면) 발송, 1회성은 해제, 이후 전체 재예약. */
class ScheduledReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val app = ctx.applicationContext
        // The work runs on another thread after onReceive returns; finish() in finally releases
        // the broadcast even if sending throws.
        val pending = goAsync()
        Thread {
            try {
                val sc = Db.scheduled(app).firstOrNull { it.id == id }
                if (sc != null) {
                    if (UsageManager.isActive(app)) ActiveSend.runScheduled(app, sc)   // 비활성이면 발송 안 함
                    // A one-time entry is disabled whether or not it was sent.
                    if (sc.recurrence == "once") {
                        Db.setScheduled(app, Db.scheduled(app).map { if (it.id == id) it.copy(enabled = false) else it })
                    }
                }
                ActiveSend.scheduleAll(app)  // 활성/비활성 무관하게 다음 알람 재예약
            } finally {
                pending.finish()
            }
        }.start()
    }
}
