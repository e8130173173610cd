/*
 * Drives the app's call, message, scheduling and notification-forwarding paths under Robolectric
 * by sending the broadcasts, provider changes and service callbacks the system would send. It then
 * checks outgoing texts on the shadow SmsManager, posted notification texts and History entries.
 * TelephonyProvider backs the sms, mms and call_log authorities with in-memory SQLite, and the
 * EndCall shadow records when the app ends a call. Sending happens asynchronously, so most checks
 * go through waitFor, which polls and drains the main looper for up to eight seconds. Before each
 * test, setUp initializes Store, calls deviceSms and grants phone-state, call-log and SMS read
 * permissions.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.provider.CallLog
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.SendReq
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** Call events, incoming messages, MMS, scheduled sends and forwarding, fired as the system fires them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallFlowTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sms get() = shadowOf(ctx.getSystemService(SmsManager::class.java))
    /**
     * The getter re-reads the notification manager on every use and maps each posted notification
     * to its EXTRA_TEXT.
     */
    private val notices get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TEXT) }

    /** Stands in for the system's sms / mms / call_log providers: one SQLite table per path. */
    class TelephonyProvider : ContentProvider() {
        /**
         * An in-memory database, so each registered provider instance starts with its own empty
         * tables.
         */
        private val db = SQLiteDatabase.create(null)
        override fun onCreate(): Boolean {
            db.execSQL("create table inbox(_id integer primary key, address text, body text, date integer)")
            db.execSQL("create table addr(_id integer primary key, msg_id integer, address text, type integer)")
            db.execSQL("create table part(_id integer primary key, mid integer, ct text, text text)")
            db.execSQL("create table calls(_id integer primary key, number text, type integer, duration integer, date integer)")
            return true
        }
        private fun table(u: Uri) = u.pathSegments.last()
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = if (table(u) == "addr")
            db.query("addr", p, "msg_id = ? AND $s", arrayOf(u.pathSegments[0]) + a.orEmpty(), null, null, o)
        else db.query(table(u), p, s, a, null, null, o)
        override fun insert(u: Uri, v: ContentValues?) = Uri.withAppendedPath(u, db.insert(table(u), null, v).toString())
        override fun getType(u: Uri): String? = null
        /**
         * Deletes and updates change nothing and report zero rows.
         */
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Implements(TelecomManager::class)
    class EndCall {
        @Implementation fun endCall(): Boolean { ended = true; return true }
        companion object { @JvmStatic var ended = false }
    }

    @Before fun setUp() {
        Store.ensureInitialized(ctx)
        deviceSms(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS)
    }

    /**
     * Enables the event's stored config after applying the optional extra change to a copy.
     */
    private fun on(key: String, f: (EventConfig) -> EventConfig = { it }) =
        Db.saveEvent(ctx, key, f(Db.getEvent(ctx, key).copy(enabled = true)))

    /**
     * When num is omitted, the number extra is null, as in the system's numberless copy of a state
     * change; idling the looper delivers the broadcast.
     */
    private fun phone(state: String, num: String? = null) {
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, num))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: () -> Boolean) {
        // Eight seconds of wall time; after that, assertTrue fails with "timed out".
        val end = System.currentTimeMillis() + 8000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Only the last sent text is checked, and only if it went to that number.
     */
    private fun textTo(to: String) = sms.lastSentTextMessageParams?.takeIf { it.destinationAddress == to }?.text

    @Test fun missedCallTextsOnceAndForwards() {
        on("missed")
        // Ringing followed by idle with no offhook is a missed call.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "01012345678"); phone(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { textTo("01012345678") != null }
        assertEquals(ctx.getString(R.string.def_missed_body), textTo("01012345678"))
        // The same number written with dashes counts as a repeat, so no text is sent and the dedup
        // notice is posted.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "010-1234-5678"); phone(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { ctx.getString(R.string.no_send_dedup) in notices }

        // Once forwarding is on, a missed call also sends the missed tag, the caller number and a
        // newline to the target phone.
        Db.saveForward(ctx, "missed", ForwardConfig(enabled = true, targetPhones = listOf("01090001111")))
        phone(TelephonyManager.EXTRA_STATE_RINGING, "0212345678"); phone(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { textTo("01090001111")?.startsWith(ctx.getString(R.string.fwd_tag_missed) + " 0212345678\n") == true }
        waitFor { History.entries(ctx).any { it.getString("type") == "fwd_missed" && it.getString("note") == "01090001111" } }
    }

    @Test fun answeredOutgoingAndFailedCalls() {
        on("after_recv"); on("after_out"); on("failed")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "01011112222")
        // Ringing, offhook, then idle is an answered incoming call.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK); phone(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { textTo("01011112222") == ctx.getString(R.string.def_after_recv_body) }

        // Outgoing calls are told apart by the call log row: duration 42 expects the after_out
        // text and duration 0 the failed text.
        val log = Robolectric.setupContentProvider(TelephonyProvider::class.java, "call_log")
        for ((num, dur, body) in listOf(Triple("01033334444", 42, R.string.def_after_out_body), Triple("01055556666", 0, R.string.def_failed_body))) {
            log.insert(Uri.parse("content://call_log/calls"), ContentValues().apply {
                put("number", num); put("type", CallLog.Calls.OUTGOING_TYPE); put("duration", dur); put("date", System.currentTimeMillis())
            })
            // Offhook without a ringing state first is an outgoing call.
            phone(TelephonyManager.EXTRA_STATE_OFFHOOK); phone(TelephonyManager.EXTRA_STATE_IDLE)
            waitFor { textTo(num) == ctx.getString(body) }
        }
    }

    @Test @Config(shadows = [EndCall::class])
    fun blockedNumberRejectedTextedScreenedAndShown() {
        on("missed")
        val ui = ScreenDriver()
        val list = Robolectric.buildActivity(ListActivity::class.java, Intent(ctx, ListActivity::class.java).putExtra("section", "blocklist")).setup().get()
        // Adds blocklist entry "070" with label 광고 through the list screen.
        ui.tap(list, ui.s(R.string.list_add)); ui.fill("070", "광고")
        val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
        // Snapshot of the existing windows, so a window added later can be identified as the
        // caller banner.
        val screens = wm.views.toList()
        Store.setB(ctx, "callerId_show", true)
        ShadowSettings.setCanDrawOverlays(true)
        val svc = Robolectric.setupService(CallScreeningSvc::class.java)
        // with the "blocked" event off, the caller is rejected and gets no text
        svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:07011110000")).build())
        EndCall.ended = false
        // A ringing broadcast from a blocklisted prefix ends the call on its own.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "07022220000")
        waitFor { EndCall.ended }
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // Advances the main looper six seconds so delayed work from the previous call runs before
        // the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        EndCall.ended = false
        on("blocked")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "07012345678")
        waitFor { textTo("07012345678") == ctx.getString(R.string.def_blocked_body) }
        // With the blocked event on, the call is still ended and the caller also gets the blocked
        // text.
        assertTrue(EndCall.ended)
        waitFor { wm.views.size > screens.size }
        // Exactly one new window appears, and it must show the blocklist label.
        val banner = (wm.views - screens).single() as ViewGroup
        assertTrue((0 until banner.childCount).any { (banner.getChildAt(it) as? TextView)?.text == "광고" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // After another six seconds the banner is gone and the window list matches the snapshot.
        assertEquals(screens, wm.views)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // A rejected blocked call must not also be recorded as missed once idle arrives.
        assertFalse(History.entries(ctx).any { it.getString("type") == "missed" })

        svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:07099998888")).build())
        val r = shadowOf(svc).lastRespondToCallInput.get().callResponse
        // Screening rejects the call and hides its notification but keeps the call log entry.
        assertTrue(r.disallowCall && r.rejectCall && r.skipNotification && !r.skipCallLog)
        waitFor { textTo("07099998888") == ctx.getString(R.string.def_blocked_body) }
        // History holds exactly the two blocked texts; the calls made while the event was off left
        // none.
        assertEquals(listOf("07012345678", "07099998888"), History.entries(ctx).map { it.getString("phone") }.sorted())
    }

    /** The system sends each call-state change twice, with and without the number, in either order. */
    @Test @Config(shadows = [EndCall::class])
    fun bothCopiesOfEachCallStateInEitherOrder() {
        on("after_out"); on("missed"); on("after_recv"); on("blocked")
        // Only blocklisted callers get a banner in this test, and the "070" entry asks for a
        // message.
        Db.setBlocklist(ctx, listOf(BlockEntry("070", sendMsg = true)))
        Store.setB(ctx, "callerId_show", true); Store.setB(ctx, "callerId_onlyBlocked", true)
        ShadowSettings.setCanDrawOverlays(true)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(WindowManager::class.java))
        fun both(state: String, num: String, numberFirst: Boolean) =
            if (numberFirst) { phone(state, num); phone(state) } else { phone(state); phone(state, num) }
        fun sent() = History.entries(ctx).map { it.getString("type") + " " + it.getString("phone") }.sorted()
        Robolectric.setupContentProvider(TelephonyProvider::class.java, "call_log").insert(Uri.parse("content://call_log/calls"),
            ContentValues().apply { put("number", "01033334444"); put("type", CallLog.Calls.OUTGOING_TYPE); put("duration", 42); put("date", System.currentTimeMillis()) })
        // An outgoing call with both copies of each state yields a single after_out entry.
        both(TelephonyManager.EXTRA_STATE_OFFHOOK, "01033334444", false); both(TelephonyManager.EXTRA_STATE_IDLE, "01033334444", false)
        waitFor { sent().size == 1 }
        // a hidden number texts nobody
        for (s in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)) { phone(s); phone(s) }
        EndCall.ended = false
        both(TelephonyManager.EXTRA_STATE_RINGING, "07012345678", false)
        // The blocked call is ended, shows a banner and adds the second History entry.
        waitFor { EndCall.ended && wm.views.isNotEmpty() && sent().size == 2 }
        both(TelephonyManager.EXTRA_STATE_IDLE, "07012345678", false)
        // Reset so that the check below proves the later, unblocked calls were never ended.
        EndCall.ended = false
        both(TelephonyManager.EXTRA_STATE_RINGING, "01011112222", true); both(TelephonyManager.EXTRA_STATE_IDLE, "01011112222", true)
        // An answered incoming call, with idle delivered number-first while the earlier states
        // came number-last.
        both(TelephonyManager.EXTRA_STATE_RINGING, "01055556666", false); both(TelephonyManager.EXTRA_STATE_OFFHOOK, "01055556666", false)
        both(TelephonyManager.EXTRA_STATE_IDLE, "01055556666", true)
        waitFor { sent().size >= 4 }
        assertFalse(EndCall.ended)
        // One entry per numbered call, with duplicates and the hidden number adding nothing.
        assertEquals(listOf("after_out 01033334444", "after_recv 01055556666", "blocked 07012345678", "missed 01011112222"), sent())
    }

    @Test fun incomingSmsAnsweredAndOptOutExcluded() {
        // rejectKeyword makes an incoming opt-out word add the sender to the exclude list instead
        // of getting a reply.
        on("sms_reply") { it.copy(rejectKeyword = true) }
        val smsP = Robolectric.setupContentProvider(TelephonyProvider::class.java, "sms")
        val mmsP = Robolectric.setupContentProvider(TelephonyProvider::class.java, "mms")
        val inbox = Uri.parse("content://sms/inbox")
        smsP.insert(inbox, ContentValues().apply { put("address", "01000000000"); put("body", "old"); put("date", 1L) })
        MmsWatcher.register(ctx)
        // Registering records the newest existing SMS id as the watermark, so the old message is
        // never answered.
        assertEquals("1", Store.s(ctx, "watch_last_sms"))
        smsP.insert(inbox, ContentValues().apply { put("address", "01022223333"); put("body", "문의드려요"); put("date", System.currentTimeMillis()) })
        // Signals a new SMS the way the system's provider would.
        ctx.contentResolver.notifyChange(inbox, null)
        waitFor { textTo("01022223333") == ctx.getString(R.string.def_sms_reply_body) }

        // the message's address and text first: the watcher may look again at any time
        val id = "1"
        mmsP.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("msg_id", id); put("address", "01044445555"); put("type", PduHeaders.FROM) })
        mmsP.insert(Uri.parse("content://mms/part"), ContentValues().apply { put("mid", id); put("ct", "text/plain"); put("text", "수신거부") })
        // The inbox row is inserted last, and its id must equal the msg_id already used for the
        // addr and part rows.
        assertEquals(id, mmsP.insert(Uri.parse("content://mms/inbox"), ContentValues().apply { put("date", 1L) }).lastPathSegment)
        ctx.contentResolver.notifyChange(Uri.parse("content://mms/inbox"), null)
        waitFor { Store.s(ctx, "watch_last_mms") == id }
        // The opt-out sender is excluded and receives no reply.
        assertEquals(listOf("01044445555"), Db.excludes(ctx).map { it.value })
        assertEquals(null, textTo("01044445555"))
    }

    @Test fun imageMmsWithResultAndLongTextAsMms() {
        val f = File(ctx.filesDir, "a.png")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A missed call sends the body plus the same PNG twice as an image MMS.
        on("missed") { it.copy(sendMethod = "image", imageUris = List(2) { Uri.fromFile(f).toString() }, body = "사진 안내") }
        phone(TelephonyManager.EXTRA_STATE_RINGING, "01077778888"); phone(TelephonyManager.EXTRA_STATE_IDLE)
        waitFor { sms.lastSentMultimediaMessageParams != null }
        val p = sms.lastSentMultimediaMessageParams
        // The sent PDU is read back from cacheDir at the content URI's path and parsed.
        val req = PduParser(File(ctx.cacheDir, p.contentUri.path!!).readBytes()).parse() as SendReq
        assertEquals("01077778888", req.to.single().string)
        val parts = (0 until req.body.partsNum).map { req.body.getPart(it) }
        assertEquals("사진 안내", String(parts[0].data))
        // The attachment is expected as image/jpeg even though the source file is a PNG.
        assertEquals("image/jpeg", String(parts[1].contentType))
        // each image is its own attachment
        assertEquals(2, parts.drop(1).map { String(it.contentId) + String(it.contentLocation) }.distinct().size)
        // Firing the sent intent with RESULT_OK reports a successful send, which leads to the done
        // notice.
        p.sentIntent!!.send(ctx, Activity.RESULT_OK, null)
        waitFor { ctx.getString(R.string.send_mms_done) in notices }

        sms.clearLastSentMultimediaMessageParams()
        // With longToMms on, this 60-character text goes out as an MMS whose subject is the app
        // name.
        Store.setB(ctx, "longToMms", true)
        val long = "안내".repeat(30)
        assertTrue(Sender.sendText(ctx, "01077778888", long))
        val longReq = PduParser(File(ctx.cacheDir, sms.lastSentMultimediaMessageParams.contentUri.path!!).readBytes()).parse() as SendReq
        assertEquals(long, String(longReq.body.getPart(0).data))
        assertEquals(ctx.getString(R.string.app_name), longReq.subject.string)
    }

    @Test fun scheduledSendFiresAndRearms() {
        Db.setScheduled(ctx, listOf(Scheduled("s1", "예약", "내일 뵙겠습니다", numbers = listOf("01066667777"), recurrence = "daily")))
        ActiveSend.scheduleAll(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val alarm = shadowOf(am).scheduledAlarms.single()
        // The first scheduled item is given request code 1001.
        assertEquals(1001, Db.scheduled(ctx).single().reqCode)
        // Cancels the alarm and fires its intent by hand, as AlarmManager would; handling it must
        // send the text and arm the next daily occurrence.
        am.cancel(alarm.operation!!)
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { shadowOf(am).scheduledAlarms.isNotEmpty() }
        assertEquals("내일 뵙겠습니다", textTo("01066667777"))
        assertTrue(ctx.getString(R.string.send_batch_ok, 1) in notices)
        // The re-armed alarm lies in the future.
        assertTrue(shadowOf(am).scheduledAlarms.single().triggerAtTime > System.currentTimeMillis())
    }

    @Test fun otherAppsNotificationForwarded() {
        Db.saveForward(ctx, "noti", ForwardConfig(enabled = true, targetPhones = listOf("01090001111"), sendBusyMsg = true))
        val svc = Robolectric.setupService(NotiListener::class.java)
        fun post(pkg: String, n: Notification) = svc.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, UserHandle.CURRENT, null, System.currentTimeMillis()))
        // A notification from the app's own package is ignored; only the other app's notification
        // is forwarded.
        post(ctx.packageName, Notification.Builder(ctx, "c").setContentTitle("나").setContentText("무시").build())
        post("com.example.chat", Notification.Builder(ctx, "c").setContentTitle("홍길동").setContentText("회의는 10시").build())
        waitFor { textTo("01090001111") != null }
        assertTrue(textTo("01090001111")!!.startsWith(ctx.getString(R.string.fwd_tag_noti) + " 홍길동\n"))
        // The forward is the tag and title, then the source package, then the notification text,
        // each on its own line.
        assertTrue(textTo("01090001111")!!.endsWith("\ncom.example.chat\n회의는 10시"))
        waitFor { ctx.getString(R.string.fwd_sent) in notices }
    }
}
