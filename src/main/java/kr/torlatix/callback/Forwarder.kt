package kr.torlatix.callback

import android.content.Context

/** 부재중/문자/다른 앱 알림을 내 다른 휴대폰으로 전달한다. */
object Forwarder {
    fun forward(ctx: Context, kind: String, from: String, text: String, at: String, app: String) {
        val c = Db.forward(ctx, kind)
        if (!c.enabled || !UsageManager.isActive(ctx)) return
        val targets = c.targetPhones.map { it.trim() }.filter { it.isNotBlank() }
        if (targets.isEmpty()) return
        val mine = targets.filter { Db.onlyDigits(it) != Db.onlyDigits(from) }
        val tag = when (kind) {
            "missed" -> R.string.fwd_tag_missed
            "sms" -> R.string.fwd_tag_sms
            else -> R.string.fwd_tag_noti
        }
        val msg = buildString {
            append(ctx.getString(tag)).append(' ').append(from).append('\n').append(at)
            if (app.isNotBlank()) append('\n').append(app)
            if (text.isNotBlank()) append('\n').append(text)
        }
        // 호출한 곳은 수신기/감시자이므로 자기 스레드에서 기다렸다 보낸다.
        Thread {
            if (c.noAnswerSec > 0) try { Thread.sleep(c.noAnswerSec.coerceIn(0, 60) * 1000L) } catch (_: InterruptedException) {}
            var anySent = false
            for (to in mine) {
                val ok = Sender.sendText(ctx, to, msg)
                if (ok) { anySent = true; History.log(ctx, "fwd_$kind", from, to) }
                // 모두에게: 실패와 무관하게 계속. 첫 번호만: 실패 시 "next"면 다음 번호로.
                if (!c.ringAll && (ok || c.failTransferMode != "next")) break
            }
            if (c.sendBusyMsg) Notif.result(ctx, History.label(ctx, "fwd_$kind"),
                ctx.getString(if (anySent) R.string.fwd_sent else R.string.fwd_failed))
        }.start()
    }
}
