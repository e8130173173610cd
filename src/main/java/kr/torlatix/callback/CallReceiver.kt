package kr.torlatix.callback

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Kept in the companion so call progress survives between separate broadcasts.
         */
        @Volatile private var lastState = TelephonyManager.CALL_STATE_IDLE
        @Volatile private var ringing = false
        @Volatile private var answered = false
        @Volatile private var blocked = false
        @Volatile private var number: String? = null
        // 울림(또는 통화) 시작 시각 — 끊김 시 경과 초 계산용.
        @Volatile private var startedAt = 0L
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val app = ctx.applicationContext
        // A blank or absent extra keeps the number already captured for this call.
        val extra = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.takeIf { it.isNotBlank() }
        val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
            TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
            TelephonyManager.EXTRA_STATE_IDLE    -> TelephonyManager.CALL_STATE_IDLE
            else -> TelephonyManager.CALL_STATE_IDLE
        }
        // The system sends each change twice, with and without the number, in either order. Repeated
        // broadcasts for the same state are ignored, so each transition runs once, except that a ring first
        // seen without its number runs when the copy with the number comes.
        val lateRingNumber = state == TelephonyManager.CALL_STATE_RINGING && number == null && extra != null
        if (state == lastState && !lateRingNumber) return
        lastState = state
        extra?.let { number = it }
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                // Each ring starts a fresh call: flags reset and the clock restarts.
                ringing = true; answered = false; blocked = false; startedAt = System.currentTimeMillis()
                val incoming = number
                if (!incoming.isNullOrBlank()) {
                    // goAsync keeps the broadcast alive until the worker thread calls finish.
                    val pending = goAsync()
                    Thread { try { onIncomingRing(app, incoming) } finally { pending.finish() } }.start()
                }
            }
            // An outgoing call goes IDLE to OFFHOOK with no ring, so its clock starts here.
            TelephonyManager.CALL_STATE_OFFHOOK -> { answered = true; if (startedAt == 0L) startedAt = System.currentTimeMillis() }
            TelephonyManager.CALL_STATE_IDLE -> {
                val wasRing = ringing; val wasAns = answered; val wasBlk = blocked
                // 상태를 초기화하기 전에 번호를 꺼내 둔다.
                val capturedNumber = number
                // Example: ring started 12 s before IDLE gives 12. For answered calls this counts
                // ringing plus talk time.
                val ringSec = if (startedAt > 0) ((System.currentTimeMillis() - startedAt) / 1000L).toInt() else 0
                ringing = false; answered = false; blocked = false; number = null; startedAt = 0L
                // 이번에 차단한 번호는 결과(부재중 등) 처리·전달하지 않는다.
                if (wasBlk) return

                // 무거운 처리는 백그라운드 스레드에서 처리.
                val pending = goAsync()
                Thread {
                    try {
                        var phone = capturedNumber
                        var event: String? = null
                        var duration = ringSec
                        // No RINGING was seen in this call, so it is handled as outgoing.
                        if (wasRing) {
                            // 울린 전화 = 수신. 즉시 받음/못받음 판정.
                            event = if (wasAns) "after_recv" else "missed"
                        } else {
                            // 발신: 막 끝난 OUTGOING 로그로 「연결」(받음)/「실패」(못받음) 판정.
                            val call = lastOutgoingCall(app)
                            if (call != null) {
                                // The log duration replaces the elapsed time, since it counts only
                                // connected seconds.
                                phone = call.first; duration = call.second
                                event = decideOutgoing(app, call.second)
                            } else {
                                // 로그 미확보: 설정된 경우 발신 미감지 알림만 띄운다.
                                val e = Db.getEvent(app, "after_out")
                                if (e.enabled && e.notifyAfter) {
                                    Notif.result(app, app.getString(R.string.nav_after_out), app.getString(R.string.no_out_detect))
                                }
                            }
                        }
                        if (!phone.isNullOrBlank() && event != null) {
                            // 차단한 번호는 후처리·전달 모두 제외.
                            if (Blocklist.match(app, phone) == null) {
                                Engine.handleCall(app, event, phone, duration)
                                // 부재중 전화는 전달.
                                if (event == "missed") forwardMissed(app, phone)
                            }
                        }
                    } finally { pending.finish() }
                }.start()
            }
        }
    }

    /** 통화 길이 < 임계 → 「실패」, 이상 → 「연결」. after_out.confirmSeconds(최소 1초) 기준. */
    private fun decideOutgoing(ctx: Context, callDurSec: Int): String {
        // confirmSeconds of 0 or less counts as 1. With 5, a 3-second call gives "failed".
        val min = maxOf(Db.getEvent(ctx, "after_out").confirmSeconds, 1)
        return if (callDurSec < min) "failed" else "after_out"
    }

    // 부재중 전화를 현재 시각과 함께 전달.
    private fun forwardMissed(ctx: Context, num: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA).format(Date())
        Forwarder.forward(ctx, "missed", num, "", time, "")
    }

    /** 막 끝난 발신 로그 (번호, 실제 통화 초). OUTGOING & 2분 내 것만. 최대 6회 재시도. */
    private fun lastOutgoingCall(ctx: Context): Pair<String, Int>? {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) return null
        // The log row may not be written yet when IDLE arrives, so up to 6 tries 250 ms apart,
        // about 1.5 s.
        for (i in 0 until 6) {
            try {
                ctx.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE),
                    null, null, "${CallLog.Calls.DATE} DESC"
                )?.use { c ->
                    if (c.moveToFirst()) {
                        val ti = c.getColumnIndex(CallLog.Calls.TYPE)
                        val ni = c.getColumnIndex(CallLog.Calls.NUMBER)
                        val di = c.getColumnIndex(CallLog.Calls.DURATION)
                        val dti = c.getColumnIndex(CallLog.Calls.DATE)
                        val type = if (ti >= 0) c.getInt(ti) else -1
                        val num = if (ni >= 0) c.getString(ni) ?: "" else ""
                        val dur = if (di >= 0) c.getInt(di) else 0
                        val date = if (dti >= 0) c.getLong(dti) else 0L
                        // Only the newest row is checked; it must be outgoing and under 2 minutes
                        // old, else retry.
                        if (type == CallLog.Calls.OUTGOING_TYPE && num.isNotBlank() &&
                            (System.currentTimeMillis() - date) < 120_000) return num to dur
                    }
                }
            } catch (_: Exception) {}
            try { Thread.sleep(250) } catch (_: InterruptedException) {}
        }
        return null
    }

    private fun onIncomingRing(ctx: Context, phone: String) {
        // 차단 번호: 자동 거절이면 벨을 끊고, 문자 회신이면 차단 문자를 보낸다.
        val rule = Blocklist.match(ctx, phone)
        rule?.let {
            // Tells the IDLE handler to skip result handling and forwarding for this call.
            blocked = true
            if (it.autoReject) rejectCall(ctx)
            if (it.sendMsg) Engine.blockMessage(ctx, phone)
        }
        // 발신자 표시 오버레이 — 벨이 울리는 즉시 상대/번호를 띄운다.
        if (Store.b(ctx, "callerId_show", false)) {
            val onlyBl = Store.b(ctx, "callerId_onlyBlocked", false)
            // Returning here only skips the overlay; rejection and the block message have already
            // run.
            if (onlyBl && rule == null) return   // 「차단만」인데 차단 번호 아님 → 미표시
            CallerIdOverlay.show(
                ctx,
                title = rule?.label?.takeIf { it.isNotBlank() } ?: phone,
                sub = phone, isBlocked = rule != null,
                vibrate = Store.b(ctx, "callerId_vibrate", false),
            )
        }
    }

    private fun rejectCall(ctx: Context) {
        try {
            val tm = ctx.getSystemService(TelecomManager::class.java)
            // Any failure is swallowed, and the call then keeps ringing.
            @Suppress("DEPRECATION") tm?.endCall()
        } catch (_: Exception) {}
    }
}
