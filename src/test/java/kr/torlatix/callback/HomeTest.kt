package kr.torlatix.callback

import android.app.AlertDialog
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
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

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun passScreenAndGateRefuseWhileUnpaid() {
        val act = Robolectric.buildActivity(PassActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(ctx.getString(R.string.pass_unavailable) in texts(act.window.decorView))
        assertFalse(PassActivity.gate(act, "bio"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(PassActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        Store.setB(ctx, "pro", true)   // only a test may set it paid
        assertTrue(PassActivity.gate(act, "bio"))
    }

    @Test
    fun expiryAlertOncePerDeadlineUnlessOff() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        Store.setUsageUntil(ctx, System.currentTimeMillis() + 86_400_000L)
        Store.setB(ctx, "expiry_alert", false)
        ExpiryAlert.maybeNotify(ctx)
        assertEquals(0, nm.allNotifications.size)
        Store.setB(ctx, "expiry_alert", true)
        ExpiryAlert.maybeNotify(ctx); ExpiryAlert.maybeNotify(ctx)
        assertEquals(1, nm.allNotifications.size)
        Store.setUsageUntil(ctx, System.currentTimeMillis() + 10 * 86_400_000L)   // far deadline: none
        ExpiryAlert.maybeNotify(ctx)
        assertEquals(1, nm.allNotifications.size)
    }
}
