/*
 * Drives SettingsActivity's sections under Robolectric: it taps rows by their labels, answers the
 * dialogs they open, then checks the values written through Db, Store, Namecard and BioPage and
 * what the screen shows afterwards. Each section is opened fresh with its name in the `section`
 * extra. Every helper that clicks runs the main looper afterwards, so the screen has saved and
 * redrawn before the next lookup.
 */
package kr.torlatix.callback

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun s(id: Int) = ctx.getString(id)

    private fun open(section: String): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(ctx, SettingsActivity::class.java).putExtra("section", section)).setup().get()

    /** The last view showing [t]: rows come after the title bar, which may show the same text. */
    private fun find(v: View, t: String): TextView? = when {
        v is TextView && v.text.toString() == t -> v
        // A depth-first search that tries children from last to first and returns the first match
        // in that order; a view that is neither a match nor a group gives null.
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
        else -> null
    }
    private fun shows(a: SettingsActivity, t: String) = find(a.window.decorView, t) != null

    /** Taps the row whose label is [label] (a switch row toggles its switch). */
    private fun tap(a: SettingsActivity, label: String) {
        var v: View = find(a.window.decorView, label) ?: error("no row $label")
        // Climbs from the label's text view to the nearest ancestor with a click listener, which
        // is the row that handles the tap.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); ShadowLooper.idleMainLooper()
    }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Clicks item i of the latest list dialog.
     */
    private fun pick(i: Int) { shadowOf(dialog()).clickOnItem(i); ShadowLooper.idleMainLooper() }
    private fun input(v: String) {
        val d = dialog()
        // Finds the first EditText anywhere in the dialog, depth first.
        fun et(x: View): EditText? = x as? EditText ?: (x as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { et(g.getChildAt(it)) } }
        et(d.window!!.decorView)!!.setText(v)
        // The positive button applies the entered text.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
    }
    private fun time(h: Int, m: Int) {
        val d = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Sets the time on the latest time picker dialog and confirms it.
        d.updateTime(h, m); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
    }

    @Test
    fun eventRowsWriteTheEventAndRenderIt() {
        val a = open("missed")
        tap(a, s(R.string.ev_auto_send))
        assertTrue(Db.getEvent(ctx, "missed").enabled)
        tap(a, s(R.string.ev_mms_title)); input("새 제목")
        assertEquals("새 제목", Db.getEvent(ctx, "missed").title)
        assertTrue(shows(a, "새 제목"))
        // 5 minutes of dedup: hours reset, seconds stored
        tap(a, s(R.string.ev_dedup)); pick(2); input("5")
        Db.getEvent(ctx, "missed").let { assertEquals(0, it.dedupHours); assertEquals(300L, it.dedupSeconds) }
        // The row shows the stored seconds through its format string, here with 300.
        assertTrue(shows(a, a.getString(R.string.ev_seconds_format, 300)))
        // The picked time is stored as zero-padded text.
        tap(a, s(R.string.ev_ban_start)); time(22, 5)
        assertEquals("22:05", Db.getEvent(ctx, "missed").banStart)
        tap(a, s(R.string.ev_confirm_before))
        assertTrue(Db.getEvent(ctx, "missed").confirmBefore)
        // the seconds are read only as after_out's connected-call threshold, so only that screen shows them
        assertFalse(shows(a, s(R.string.ev_confirm_seconds)))
        val out = open("after_out")
        tap(out, s(R.string.ev_confirm_seconds)); input("15")
        assertEquals(15, Db.getEvent(ctx, "after_out").confirmSeconds)
    }

    @Test
    fun eventImagesMovedAndRemovedByTheirButtons() {
        // The event is seeded in image mode with two images before the screen opens, so image rows
        // with move and remove buttons exist.
        Db.saveEvent(ctx, "missed", Db.getEvent(ctx, "missed").copy(sendMethod = "image", imageUris = listOf("a.png", "b.png")))
        val a = open("missed")
        tap(a, s(R.string.move_down))
        assertEquals(listOf("b.png", "a.png"), Db.getEvent(ctx, "missed").imageUris)
        // Because `find` prefers later views, the remove button of the last row is hit, which
        // after the swap drops a.png.
        tap(a, s(R.string.remove))
        assertEquals(listOf("b.png"), Db.getEvent(ctx, "missed").imageUris)
    }

    @Test
    fun overlappingVariantIsRefused() {
        val a = open("missed")
        // Adding a variant goes through a confirm dialog, two time pickers for the start and end
        // hours, then a name entry.
        fun add(st: Int, en: Int) {
            tap(a, s(R.string.variant_add)); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper(); time(st, 0); time(en, 0); input("야간 $st")
        }
        // 9 to 12 is saved; 11 to 14 overlaps it and is refused with a toast; 12 to 13 only
        // touches the end of 9 to 12 and is accepted.
        add(9, 12); add(11, 14)
        assertEquals(s(R.string.variant_overlap), ShadowToast.getTextOfLatestToast())
        add(12, 13)
        assertEquals(listOf("09:00" to "12:00", "12:00" to "13:00"), Db.getEvent(ctx, "missed").variants.map { it.start to it.end })
        // no days picked: the variant applies every day
        assertTrue(shows(a, "${s(R.string.everyday)} 09:00~12:00"))
    }

    @Test
    fun forwardRowsWriteTheForwardConfig() {
        val a = open("forward_missed")
        tap(a, s(R.string.fwd_enable))
        tap(a, s(R.string.fwd_add_phone)); input("01012345678")
        // 75 is entered but 60 is expected, so the no-answer delay is capped at 60 seconds.
        tap(a, s(R.string.fwd_delay)); input("75")
        // Item 1 of the failure modes is stored as `next`.
        tap(a, s(R.string.fwd_fail_mode)); pick(1)
        Db.forward(ctx, "missed").let {
            assertTrue(it.enabled); assertEquals(1, it.targetPhones.size); assertEquals(60, it.noAnswerSec)
            assertEquals("next", it.failTransferMode)
        }
        // the phone's row: delete it
        tap(a, a.getString(R.string.fwd_target_n, 1)); pick(1)
        assertTrue(Db.forward(ctx, "missed").targetPhones.isEmpty())
        assertTrue(shows(a, s(R.string.fwd_no_phone)))
    }

    @Test
    fun optionsCallerIdAndNamecardWriteTheirKeys() {
        var a = open("options")
        tap(a, s(R.string.opt_long_mms)); tap(a, s(R.string.opt_expiry_alert))
        // 99 is entered for the send delay and 60 is expected to be stored.
        tap(a, s(R.string.send_delay)); input("99")
        // expiry_alert is read with a default of true, so false proves that the tap turned it off.
        assertTrue(Store.b(ctx, "longToMms")); assertFalse(Store.b(ctx, "expiry_alert", true))
        assertEquals(60, Store.i(ctx, "sendDelaySec"))
        a = open("caller_id")
        tap(a, s(R.string.cid_show)); tap(a, s(R.string.cid_vibrate))
        assertTrue(Store.b(ctx, "callerId_show")); assertTrue(Store.b(ctx, "callerId_vibrate"))
        a = open("namecard")
        // The spaces around the text are trimmed before it is saved.
        tap(a, s(R.string.namecard_sms_text)); input("  가게 010-0000-0000 ")
        assertEquals("가게 010-0000-0000", Namecard.smsText(ctx))
        tap(a, s(R.string.namecard_mms_image))
        // The MMS image row opens a picker for a result.
        assertNotNull(shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun bioPageUploadNeedsThePass() {
        val a = open("biopage")
        tap(a, s(R.string.bp_bio)); input("소개")
        assertEquals("소개", BioPage.bio(ctx))
        tap(a, s(R.string.bp_design_logo))
        // Without the pro flag, the logo row starts no picker and shows a dialog instead; once the
        // flag is set, the same tap opens the picker.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertTrue(dialog().isShowing)
        Store.setB(ctx, "pro", true)
        tap(a, s(R.string.bp_design_logo))
        assertNotNull(shadowOf(a).nextStartedActivityForResult)
    }
}
