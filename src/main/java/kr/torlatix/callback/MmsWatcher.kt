package kr.torlatix.callback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.google.android.mms.pdu_alt.PduHeaders
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** 받은 문자/MMS 감시: 새 메시지마다 자동답장(Engine)과 문자 전달(Forwarder). */
object MmsWatcher {
    private val registered = AtomicBoolean(false)
    private const val LAST_SMS = "watch_last_sms"
    private const val LAST_MMS = "watch_last_mms"
    private val SMS_INBOX = Uri.parse("content://sms/inbox")
    private val MMS_INBOX = Uri.parse("content://mms/inbox")

    fun register(ctx: Context) {
        val app = ctx.applicationContext
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
        if (!registered.compareAndSet(false, true)) return
        // 처음 등록할 때는 지금 가장 새 메시지부터: 예전 메시지에는 답하지 않는다.
        if (Store.s(app, LAST_SMS).isEmpty()) Store.setS(app, LAST_SMS, newest(app, SMS_INBOX).toString())
        if (Store.s(app, LAST_MMS).isEmpty()) Store.setS(app, LAST_MMS, newest(app, MMS_INBOX).toString())
        val t = HandlerThread("mms-watch").apply { start() }
        val obs = object : ContentObserver(Handler(t.looper)) {
            override fun onChange(selfChange: Boolean) = check(app)
        }
        app.contentResolver.registerContentObserver(Uri.parse("content://sms"), true, obs)
        app.contentResolver.registerContentObserver(Uri.parse("content://mms"), true, obs)
    }

    private fun newest(app: Context, uri: Uri): Long = try {
        app.contentResolver.query(uri, arrayOf("_id"), null, null, "_id DESC")?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    } catch (e: Exception) { 0L }

    private fun rows(app: Context, uri: Uri, cols: Array<String>, sel: String, args: Array<String>, each: (Cursor) -> Unit) {
        try { app.contentResolver.query(uri, cols, sel, args, "_id ASC")?.use { while (it.moveToNext()) each(it) } } catch (e: Exception) {}
    }

    private fun check(app: Context) {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)
        rows(app, SMS_INBOX, arrayOf("_id", "address", "body", "date"), "_id > ?", arrayOf(Store.s(app, LAST_SMS, "0"))) { c ->
            handle(app, c.getString(1) ?: "", c.getString(2) ?: "", fmt.format(Date(c.getLong(3))))
            Store.setS(app, LAST_SMS, c.getLong(0).toString())
        }
        rows(app, MMS_INBOX, arrayOf("_id", "date"), "_id > ?", arrayOf(Store.s(app, LAST_MMS, "0"))) { c ->
            val id = c.getLong(0).toString()
            var from = ""
            rows(app, Uri.parse("content://mms/$id/addr"), arrayOf("_id", "address"), "type = ?", arrayOf(PduHeaders.FROM.toString())) { from = it.getString(1) ?: "" }
            val text = StringBuilder()
            rows(app, Uri.parse("content://mms/part"), arrayOf("_id", "text"), "mid = ? AND ct = ?", arrayOf(id, "text/plain")) { text.append(it.getString(1) ?: "") }
            handle(app, from, text.toString(), fmt.format(Date(c.getLong(1) * 1000)))
            Store.setS(app, LAST_MMS, id)
        }
    }

    private fun handle(app: Context, from: String, body: String, time: String) {
        // 한 메시지의 오류가 나머지를 막지 않는다.
        try {
            Engine.handleSmsReply(app, from, body)
            Forwarder.forward(app, "sms", from, body, time, "")
        } catch (e: Exception) {}
    }
}
