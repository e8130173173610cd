package kr.torlatix.callback

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicInteger

/** 발송 결과 알림: 호출마다 새 알림(앞의 알림을 덮어쓰지 않음). */
object Notif {
    private const val CHANNEL = "result"
    private val nextId = AtomicInteger(1000)

    fun result(ctx: Context, title: String, text: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true).build()
            nm.notify(nextId.incrementAndGet(), n)
        } catch (_: SecurityException) {}   // 알림 권한 없음
    }
}
