/*
 * Checks that event and forward settings survive Db's JSON storage with their defaults, and that
 * Engine's send rules hold when its entry points are called directly. Each test saves an enabled
 * event through Db.saveEvent, calls Engine.handleCall or Engine.handleSmsReply, then reads the
 * shadow SmsManager's last sent text or the latest notification explaining a skipped send. setUp
 * must run Store.ensureInitialized and deviceSms first, since sending needs the SEND_SMS grant and
 * the telephony service stub.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.IInterface
import android.telephony.SmsManager
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** Models survive Db's JSON round trip; Engine's send rules through its own entry points. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sms get() = shadowOf(ctx.getSystemService(SmsManager::class.java))
    private val kst get() = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
    /**
     * Calendar counts Sunday as 1 to Saturday as 7, so this is 0 to 6 with Sunday 0; a Wednesday
     * gives 3.
     */
    private val today get() = kst.get(Calendar.DAY_OF_WEEK) - 1
    /**
     * Wraps the hour past midnight: 1442 gives hour (2882 % 1440) / 60 = 0 and minute 1442 % 60 =
     * 2, so "0:02".
     */
    private fun hm(min: Int) = "%d:%02d".format(((min + 1440) % 1440) / 60, min % 60)
    private fun lastNotice() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .allNotifications.last().extras.getString(Notification.EXTRA_TEXT)

    @Before fun setUp() {
        Store.ensureInitialized(ctx)
        deviceSms(ctx)
    }

    @Test fun modelsRoundTripAndTakeDefaults() {
        val cfg = EventConfig(true, true, false, 7, 3, 90, listOf(0, 6), "22:00", "07:00", "t", "b",
            "image", listOf("file:///a.jpg"), "bottom", true, listOf("가격"),
            listOf(MsgVariant(listOf(1, 2), "9:00", "18:00", "v")), true)
        Db.saveEvent(ctx, "missed", cfg)
        assertEquals(cfg, Db.getEvent(ctx, "missed"))
        // a missing key takes the event's own default
        Store.setS(ctx, "event_failed", JSONObject().put("enabled", true).toString())
        // Only enabled is stored, so the rest comes from the failed event's defaults.
        val failed = Db.getEvent(ctx, "failed")
        assertEquals(20, failed.confirmSeconds); assertEquals(24, failed.dedupHours)
        assertEquals(ctx.getString(R.string.def_failed_body), failed.body); assertTrue(failed.enabled)

        val fc = ForwardConfig(true, listOf("01011112222", "01033334444"), 15, true, "next", true)
        Db.saveForward(ctx, "sms", fc)
        assertEquals(fc, Db.forward(ctx, "sms"))
        assertEquals(ForwardConfig(), Db.forward(ctx, "noti"))
        Store.setS(ctx, "forward_missed", """{"enabled":true}""")
        assertEquals(ForwardConfig(enabled = true), Db.forward(ctx, "missed"))
    }

    @Test fun dedupWindowAndBannedDays() {
        Db.saveEvent(ctx, "missed", Db.getEvent(ctx, "missed").copy(enabled = true))
        // The send goes to the number with its dashes and carries the event's default body.
        Engine.handleCall(ctx, "missed", "010-1234-5678", 5)
        assertEquals("010-1234-5678", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(ctx.getString(R.string.def_missed_body), sms.lastSentTextMessageParams.text)
        sms.clearLastSentTextMessageParams()
        Engine.handleCall(ctx, "missed", "01012345678", 5)   // same digits inside 24 h
        // The params were cleared, so null proves the call differing only in dashes was
        // suppressed.
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(ctx.getString(R.string.no_send_dedup), lastNotice())

        // Banning only today's weekday index blocks the failed event; no clear is needed as
        // nothing was sent since the last one.
        Db.saveEvent(ctx, "failed", Db.getEvent(ctx, "failed").copy(enabled = true, banDays = listOf(today)))
        Engine.handleCall(ctx, "failed", "01099998888", 0)
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(ctx.getString(R.string.no_send_banned), lastNotice())
    }

    @Test fun keywordsAndOptOut() {
        Db.saveEvent(ctx, "sms_reply", Db.getEvent(ctx, "sms_reply")
            .copy(enabled = true, rejectKeyword = true, keywords = listOf("가격")))
        Engine.handleSmsReply(ctx, "01055556666", "안녕하세요")
        assertNull(sms.lastSentTextMessageParams)
        Engine.handleSmsReply(ctx, "01055556666", "가격 문의합니다")
        assertEquals(ctx.getString(R.string.def_sms_reply_body), sms.lastSentTextMessageParams.text)

        sms.clearLastSentTextMessageParams()
        // Spaces around the opt-out word are trimmed; the sender is excluded with its dashes and
        // nothing is sent back.
        Engine.handleSmsReply(ctx, "010-7777-8888", " 수신거부 ")
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(listOf(ExcludeEntry("010-7777-8888", "수신거부")), Db.excludes(ctx))
        Db.saveEvent(ctx, "missed", Db.getEvent(ctx, "missed").copy(enabled = true))
        // The same digits without dashes still match that exclude entry.
        Engine.handleCall(ctx, "missed", "01077778888", 0)
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(ctx.getString(R.string.no_send_excluded), lastNotice())
    }

    @Test fun variantByTimeWindow() {
        val m = kst.let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Listed first but only for tomorrow, so a choice that ignores days would send its text.
        val otherDay = MsgVariant(listOf((today + 1) % 7), "0:00", "23:59", "내일")
        // across midnight, everything but the minute two minutes ahead
        val now = MsgVariant(listOf(today), hm(m + 3), hm(m + 2), "지금")
        Db.saveEvent(ctx, "after_recv", Db.getEvent(ctx, "after_recv")
            .copy(enabled = true, variants = listOf(otherDay, now)))
        Engine.handleCall(ctx, "after_recv", "0212345678", 30)
        assertEquals("지금", sms.lastSentTextMessageParams.text)

        // Swapped bounds, 14:32 to 14:33 in that example, leave the current minute outside every
        // variant, so the default body is sent.
        Db.saveEvent(ctx, "after_out", Db.getEvent(ctx, "after_out")
            .copy(enabled = true, variants = listOf(otherDay, now.copy(start = hm(m + 2), end = hm(m + 3)))))
        Engine.handleCall(ctx, "after_out", "0212345678", 30)
        assertEquals(ctx.getString(R.string.def_after_out_body), sms.lastSentTextMessageParams.text)
    }
}

/** The device's part: SEND_SMS granted and the telephony SMS service present (SmsManager.divideMessage asks it). */
fun deviceSms(ctx: android.app.Application) {
    shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
    // A deep proxy of the hidden ISms interface stands in as the isms binder, so SmsManager calls
    // into the service return default values.
    @Suppress("UNCHECKED_CAST") val isms = Class.forName("com.android.internal.telephony.ISms") as Class<IInterface>
    ShadowServiceManager.addBinderService("isms", isms, ReflectionHelpers.createDeepProxy(isms))
}
