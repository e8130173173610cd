package kr.torlatix.callback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.util.Calendar
import java.util.TimeZone

/** 일괄·예약 발송. 예약은 알람 기반. */
object ActiveSend {

    private inline fun withWakeLock(ctx: Context, block: () -> Unit) {
        val wl = try {
            (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torlatix:batchsend")
        } catch (e: Exception) { null }
        // The 5-minute timeout caps the hold. Failures are ignored, and sending proceeds without a
        // lock.
        try { wl?.acquire(5 * 60 * 1000L) } catch (e: Exception) { /* 무시 */ }
        try { block() } finally {
            // Releases only if still held, since the timeout may already have released it.
            try { if (wl?.isHeld == true) wl.release() } catch (e: Exception) { /* 무시 */ }
        }
    }

    /** 예약의 대상 번호 목록 — 그룹이 지정되면 그룹 멤버(그룹이 없으면 빈 목록), 아니면 개별 numbers. */
    fun recipientsOf(ctx: Context, s: Scheduled): List<String> =
        if (s.groupId.isNotBlank()) {
            // A group id that no longer exists yields an empty list, so nothing is sent.
            Db.groups(ctx).firstOrNull { it.id == s.groupId }?.members ?: emptyList()
        } else {
            s.numbers
        }

    /** 연속 발송 간격(ms) — sendDelaySec 설정(기본 3초, 0~60초). */
    private fun delayMs(ctx: Context): Long =
        Store.i(ctx, "sendDelaySec", 3).coerceIn(0, 60) * 1000L

    /** 그룹을 즉시 전송한다. 메시지 전송 간격을 적용하고, 이미지가 있으면 MMS,
     *  아니면 텍스트(명함 포함)로 Sender를 통해 보낸다. 반환값은 성공 건수.
     *
     *  imageMode 이거나 imageUris 가 비어 있지 않으면 이미지 모드로 취급한다.
     *  이미지 모드에서는 명함이 이미지 쪽에 붙는다. */
    fun sendGroupNow(ctx: Context, groupId: String, rawBody: String,
                     imageUris: List<String> = emptyList(), subject: String = "",
                     textPosition: String = "top", attachCard: Boolean = false,
                     imageMode: Boolean = false): Int {
        val members = Db.groups(ctx).firstOrNull { it.id == groupId }?.members
            ?: emptyList()
        val delay = delayMs(ctx)
        val isImage = imageMode || imageUris.isNotEmpty()
        val body = if (isImage) rawBody else Namecard.bodyWith(ctx, rawBody, attachCard)
        val uris = if (isImage) Namecard.imagesWith(ctx, imageUris, attachCard) else emptyList()
        var ok = 0; var total = 0
        withWakeLock(ctx) {
            for (n in members) { if (n.isBlank()) continue
                // Waits only between sends, not before the first; an interrupt just skips the
                // wait.
                if (total > 0 && delay > 0) try { Thread.sleep(delay) } catch (e: InterruptedException) { }
                // When uris is empty even in image mode, the text goes out as rawBody without the
                // namecard text.
                val r = if (uris.isNotEmpty()) Sender.mms(ctx, n, rawBody, uris, false, subject, textPosition) else Sender.sendText(ctx, n, body)
                if (r) ok++
                total++
            }
        }
        if (total > 0) History.log(ctx, "group", "", ctx.getString(R.string.people_count, total))
        return ok
    }

    /** 예약 1건 즉시 발송 */
    fun runScheduled(ctx: Context, s: Scheduled) {
        val delay = delayMs(ctx)
        val isImage = s.sendMethod == "image"
        val body = if (isImage) s.body else Namecard.bodyWith(ctx, s.body, s.attachCard)
        val uris = if (isImage) Namecard.imagesWith(ctx, s.imageUris, s.attachCard) else emptyList()
        var total = 0
        var failed = 0 // 성공하지 못한 건수 — 결과 알림 안내용
        withWakeLock(ctx) {
            for (n in recipientsOf(ctx, s)) {
                if (n.isNotBlank()) {
                    if (total > 0 && delay > 0) try { Thread.sleep(delay) } catch (e: InterruptedException) { }
                    val r = if (uris.isNotEmpty()) Sender.mms(ctx, n, s.body, uris, false, s.title, s.textPosition) else Sender.sendText(ctx, n, body)
                    if (!r) failed++
                    total++
                }
            }
        }
        // Logs and notifies only when at least one non-blank number was attempted.
        if (total > 0) {
            History.log(ctx, "scheduled", "", ctx.getString(R.string.people_count, total))
            // 결과를 알림으로 알린다.
            val msg = if (failed > 0) ctx.getString(R.string.send_batch_summary, total, failed)
                      else ctx.getString(R.string.send_batch_ok, total)
            Notif.result(ctx, ctx.getString(R.string.send_batch_title), msg)
        }
    }

    /** 다음 실행 시각(Calendar의 DAY_OF_WEEK: 1=일..7=토). 검색 상한 안에 없으면 0. */
    fun nextRun(s: Scheduled, fromMillis: Long): Long {
        if (!s.enabled) return 0
        val (hh, mm) = parseTime(s.time)
        // Looks up to 400 days ahead, so a one-off date or a monthly day that occurs rarely (e.g.
        // the 31st) can still be found; if nothing matches, 0 is returned.
        for (i in 0..400) {
            val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
            c.timeInMillis = fromMillis
            c.add(Calendar.DAY_OF_YEAR, i)
            c.set(Calendar.HOUR_OF_DAY, hh); c.set(Calendar.MINUTE, mm)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            // Times at or before fromMillis are skipped, so calling again with the last run time
            // gives the next one; i = 0 still covers today when the set time is ahead.
            if (c.timeInMillis <= fromMillis) continue
            // Weekly days are matched as 0=Sunday..6=Saturday, while monthly days are matched
            // against DAY_OF_MONTH 1..31.
            val dow = c.get(Calendar.DAY_OF_WEEK) - 1      // 0=일..6=토
            val dom = c.get(Calendar.DAY_OF_MONTH)
            val ok = when (s.recurrence) {
                "daily" -> true
                "weekly" -> s.days.contains(dow)
                "monthly" -> s.days.contains(dom)
                else -> if (s.dateMillis <= 0) false else {
                    val d = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).apply { timeInMillis = s.dateMillis }
                    d.get(Calendar.YEAR) == c.get(Calendar.YEAR) && d.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)
                }
            }
            if (ok) return c.timeInMillis
        }
        return 0
    }

    /**
     * Serialized so two concurrent calls can't both issue reqCodes for the same unassigned
     * schedules.
     */
    @Synchronized
    fun scheduleAll(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var list = Db.scheduled(ctx)
        // 예약 알람을 모두 다시 건다:
        // 1) 구식(id.hashCode) 스키마로 예약됐던 알람 제거
        list.forEach { try { am.cancel(legacyPending(ctx, it.id)) } catch (e: Exception) { } }
        // 2) reqCode가 없는(0) 예약에 새 reqCode 발급 — 시퀀스는 기존 최대값 이상으로 맞춘다
        val maxReq = list.maxOfOrNull { it.reqCode } ?: 0
        // Keeps the stored sequence no lower than the largest reqCode already in use.
        if (Store.i(ctx, "schedReqSeq", 1000) < maxReq) Store.setI(ctx, "schedReqSeq", maxReq)
        if (list.any { it.reqCode == 0 })
            // reqCode 0 means unassigned; the updated list is saved before scheduling so the codes
            // persist.
            list = list.map { if (it.reqCode == 0) it.copy(reqCode = Store.nextReqCode(ctx)) else it }.also { Db.setScheduled(ctx, it) }
        // 3) 고유 reqCode 기준으로 재예약
        list.forEach { s ->
            val pi = pending(ctx, s.reqCode, s.id)
            // Cancels first, so a schedule with no next run (disabled or no match) keeps no stale
            // alarm.
            am.cancel(pi)
            val at = nextRun(s, System.currentTimeMillis())
            if (at > 0) try { am.set(AlarmManager.RTC_WAKEUP, at, pi) } catch (e: Exception) { }
        }
    }

    /** 고유 reqCode 기반 예약 알람 PendingIntent */
    private fun pending(ctx: Context, reqCode: Int, id: String): PendingIntent {
        val i = Intent(ctx, ScheduledReceiver::class.java).putExtra("id", id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // PendingIntent identity ignores extras, so each schedule needs its own reqCode or alarms
        // would overwrite each other.
        return PendingIntent.getBroadcast(ctx, reqCode, i, flags)
    }
    /** 구식 스키마(requestCode = id.hashCode) — 마이그레이션 시 취소 전용 */
    private fun legacyPending(ctx: Context, id: String): PendingIntent {
        val i = Intent(ctx, ScheduledReceiver::class.java).putExtra("id", id)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i, flags)
    }
    private fun parseTime(t: String): Pair<Int, Int> = try {
        // Expects "HH:mm"; anything unparsable falls back to 09:00.
        val p = t.split(":"); p[0].toInt() to p[1].toInt()
    } catch (e: Exception) { 9 to 0 }
}
