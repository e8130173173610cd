/*
 * Drives MainActivity, GuideActivity, TourActivity and PassActivity through their views and
 * dialogs, and calls ExpiryAlert directly, checking the results in Store, Db, started intents,
 * toasts and notifications. The helpers find views by walking the window's view tree and click
 * buttons or list items on the latest AlertDialog. They then idle the main looper so work posted
 * by a click runs before the assertions. Tests that should skip the first-run dialog set
 * firstrun_done before building MainActivity.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.os.IInterface
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    /**
     * Pre-order list of a view and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Clicks the parent of the first TextView whose text matches exactly, so the row holding the
     * label must carry the click listener; no match throws.
     */
    private fun tap(a: Activity, text: String) =
        (views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.parent as View).performClick()
    private fun idle() = ShadowLooper.idleMainLooper()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Idling after the click lets handlers the dialog posts run before the test checks state.
     */
    private fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    private fun pick(i: Int) { shadowOf(dialog()).clickOnItem(i); idle() }
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun firstRunNewOpensGuideExistingShowsRestoreHint() {
        val act = home().get()
        assertTrue(Store.b(ctx, "init"))
        assertTrue(act.findViewById<ViewGroup>(R.id.featureList).childCount > 30)
        // Accepting the first-run dialog turns on guide mode and starts GuideActivity.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(Store.b(ctx, "firstrun_done") && Store.b(ctx, Guide.MODE))
        assertEquals(GuideActivity::class.java.name, next(act).component?.className)
        // Clearing the preferences with a synchronous commit makes the next launch a first run
        // again; declining shows the restore hint instead of the guide.
        Store.sp(ctx).edit().clear().commit()
        home()
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(Store.b(ctx, "firstrun_done")); assertFalse(Store.b(ctx, Guide.MODE))
        assertEquals(ctx.getString(R.string.firstrun_restore_hint), shadowOf(dialog()).message.toString())
    }

    @Test
    fun homeEventSwitchUsageCardAndAdButton() {
        Store.setB(ctx, "firstrun_done", true)
        val c = home(); val act = c.get()
        val usage = act.findViewById<TextView>(R.id.usageText); val until = act.findViewById<TextView>(R.id.usageUntil)
        assertEquals(ctx.getString(R.string.usage_days_remain, 7), usage.text.toString())
        // The first Switch in the feature list belongs to the missed event; toggling it writes the
        // event_missed key.
        views(act.findViewById(R.id.featureList)).filterIsInstance<Switch>().first().performClick()   // missed
        idle()
        assertTrue(Db.getEvent(ctx, "missed").enabled && Store.sp(ctx).contains("event_missed"))
        act.findViewById<View>(R.id.watchAdBtn).performClick(); idle()
        assertEquals(ctx.getString(R.string.ad_loading), ShadowToast.getTextOfLatestToast())
        assertEquals(7, UsageManager.remainDays(ctx))   // no ad, no reward
        // A deadline in the past, picked up on resume, drops the card to zero days and the short
        // expired text.
        Store.setUsageUntil(ctx, System.currentTimeMillis() - 1000)
        c.pause().resume()
        assertEquals(ctx.getString(R.string.usage_days_remain, 0), usage.text.toString())
        assertEquals(ctx.getString(R.string.usage_expired_short), until.text.toString())
    }

    @Test
    fun overlayRowOnDeviceWithoutItsSettingsScreenToasts() {
        Store.setB(ctx, "firstrun_done", true)
        val act = home().get()
        shadowOf(ctx).checkActivities(true)   // no settings screen answers either overlay intent
        // With unresolvable intents made to fail, the row shows a toast rather than crashing.
        tap(act, ctx.getString(R.string.nav_perm_overlay))
        assertEquals(ctx.getString(R.string.cannot_open_settings), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupSendTextsEachMember() {
        Store.setB(ctx, "firstrun_done", true); Store.setI(ctx, "sendDelaySec", 0)
        // The same SEND_SMS grant and isms stub as deviceSms, set up inline.
        shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
        @Suppress("UNCHECKED_CAST") val isms = Class.forName("com.android.internal.telephony.ISms") as Class<IInterface>
        ShadowServiceManager.addBinderService("isms", isms, ReflectionHelpers.createDeepProxy(isms))
        Db.setGroups(ctx, listOf(Group("g1", "팀", listOf("010-1111-2222", "010-3333-4444"))))
        val act = home().get()
        tap(act, ctx.getString(R.string.nav_group_send))
        pick(0); pick(0)   // the group, then "text"
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("내일 뵙겠습니다")
        press(AlertDialog.BUTTON_POSITIVE)
        val want = ctx.getString(R.string.group_send_count, 2)
        // Idles and sleeps up to 100 times, 50 ms each, about 5 seconds, until the count toast for
        // two members shows; the next assertion fails if it never does.
        for (i in 0 until 100) { idle(); if (ShadowToast.getTextOfLatestToast() == want) break; Thread.sleep(50) }
        assertEquals(want, ShadowToast.getTextOfLatestToast())
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("010-3333-4444", sms.destinationAddress); assertEquals("내일 뵙겠습니다", sms.text)
    }

    @Test
    fun reviewAskedOnlyAfterEightOpensAndSevenDays() {
        Store.setB(ctx, "firstrun_done", true)
        Store.setS(ctx, "firstLaunchAt", (System.currentTimeMillis() - 8 * day).toString())
        Store.setI(ctx, "appOpenCount", 6)
        // Starting from a count of 6, this launch does not ask for a review and the next one
        // records reviewAskedAt.
        home()
        assertEquals("", Store.s(ctx, "reviewAskedAt"))
        home()
        assertTrue(Store.s(ctx, "reviewAskedAt").isNotEmpty())
        // Resetting the ask and moving the first launch to a day ago keeps the next launch from
        // asking.
        Store.setS(ctx, "reviewAskedAt", ""); Store.setS(ctx, "firstLaunchAt", (System.currentTimeMillis() - day).toString())
        home()
        assertEquals("", Store.s(ctx, "reviewAskedAt"))
    }

    @Test
    fun guideProgressAndStepOpensItsSection() {
        val c = Robolectric.buildActivity(GuideActivity::class.java).setup(); val act = c.get()
        assertTrue(ctx.getString(R.string.guide_progress, 0, 7) in texts(act))
        Db.saveEvent(ctx, "missed", Db.getEvent(ctx, "missed").copy(enabled = true))
        // Pausing and resuming recounts the guide steps, so enabling missed moves the progress
        // from 0 to 1 of 7.
        c.pause().resume()
        assertTrue(ctx.getString(R.string.guide_progress, 1, 7) in texts(act))
        // Step 3 of the guide opens SettingsActivity with section set to missed.
        tap(act, "3. " + ctx.getString(R.string.gs_missed_t))
        val i = next(act)
        assertEquals(SettingsActivity::class.java.name, i.component?.className); assertEquals("missed", i.getStringExtra("section"))
    }

    @Test
    fun tourItemMarksSeenAndOpens() {
        val act = Robolectric.buildActivity(TourActivity::class.java).setup().get()
        // Tapping a tour item records it as seen before its explanation dialog is confirmed.
        tap(act, ctx.getString(R.string.nav_excludes))
        assertTrue(Store.b(ctx, "tour_seen_excludes"))
        press(AlertDialog.BUTTON_POSITIVE)
        val i = next(act)
        assertEquals(ListActivity::class.java.name, i.component?.className); assertEquals("excludes", i.getStringExtra("section"))
        assertTrue(ctx.getString(R.string.guide_progress, 1, 24) in texts(act))
    }

    @Test
    fun passScreenAndGateRefuseWhileUnpaid() {
        val act = Robolectric.buildActivity(PassActivity::class.java).setup().get()
        idle()
        assertTrue(ctx.getString(R.string.pass_unavailable) in texts(act))
        // While unpaid, gate refuses the bio feature and shows a dialog whose positive button
        // opens PassActivity.
        assertFalse(PassActivity.gate(act, "bio"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(PassActivity::class.java.name, next(act).component?.className)
        Store.setB(ctx, "pro", true)   // only a test may set it paid
        assertTrue(PassActivity.gate(act, "bio"))
    }

    @Test
    fun expiryAlertOncePerDeadlineUnlessOff() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // A deadline one day away is near enough to alert, but only while expiry_alert is on.
        Store.setUsageUntil(ctx, System.currentTimeMillis() + day)
        Store.setB(ctx, "expiry_alert", false)
        ExpiryAlert.maybeNotify(ctx)
        assertEquals(0, nm.allNotifications.size)
        Store.setB(ctx, "expiry_alert", true)
        // Two calls for the same deadline post a single notification.
        ExpiryAlert.maybeNotify(ctx); ExpiryAlert.maybeNotify(ctx)
        assertEquals(1, nm.allNotifications.size)
        Store.setUsageUntil(ctx, System.currentTimeMillis() + 10 * day)   // far deadline: none
        ExpiryAlert.maybeNotify(ctx)
        assertEquals(1, nm.allNotifications.size)
    }
}
