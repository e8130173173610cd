package kr.torlatix.callback

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun hm(min: Int) = "%d:%02d".format((min / 60) % 24, min % 60)

    @Test
    fun scheduleBansTodayAndHourWindowsInclusive() {
        val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        val today = now.get(Calendar.DAY_OF_WEEK) - 1
        val m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        assertFalse(Schedule.allowed(listOf(today), "", ""))
        assertTrue(Schedule.allowed(listOf((today + 1) % 7), "", ""))
        // a bad time turns off only the hour ban
        assertTrue(Schedule.allowed(emptyList(), "25h", "06:00"))
        if (m in 2..1436) {
            assertFalse(Schedule.allowed(emptyList(), hm(m - 1), hm(m + 1)))
            assertTrue(Schedule.allowed(emptyList(), hm(m + 2), hm(m + 3)))
            // across midnight: from after now to before now covers everything but now's neighbours
            assertFalse(Schedule.allowed(emptyList(), hm(m + 2), hm(m)))
            assertTrue(Schedule.allowed(emptyList(), hm(m + 2), hm(m - 2)))
        }
    }

    @Test
    fun backupRoundTripSkipsProAndTrial() {
        Store.ensureInitialized(ctx)
        val until = Store.usageUntil(ctx)
        Store.setB(ctx, "pro", true)
        Store.setS(ctx, "msg_footer", "footer")
        Store.setI(ctx, "sendDelaySec", 4)
        val backup = Store.exportJson(ctx)
        assertFalse(backup.has("pro"))
        assertEquals(1, backup.getJSONObject("_meta").getInt("schema"))

        Store.sp(ctx).edit().clear().commit()
        backup.put("usageUntil", until + 99_000_000L)
        assertEquals(ImportResult.OK, Store.importJson(ctx, backup))
        assertEquals("footer", Store.s(ctx, "msg_footer"))
        assertEquals(4, Store.i(ctx, "sendDelaySec"))
        assertFalse(Store.b(ctx, "pro"))
        assertEquals(0L, Store.usageUntil(ctx))

        val newer = JSONObject().put("_meta", JSONObject().put("schema", 2)).put("x", 1)
        assertEquals(ImportResult.INCOMPATIBLE, Store.importJson(ctx, newer))
    }
}
