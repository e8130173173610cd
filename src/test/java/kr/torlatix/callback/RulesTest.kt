/*
 * Checks two rule sets without any screen: Schedule.allowed, for banned weekdays and hour windows
 * read on the Seoul clock, and the Store export and import round trip, with its excluded keys and
 * schema check. The hour-window checks are built around the current Seoul minute, so the test must
 * make sure that minute did not change while it asked.
 */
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

    /**
     * Formats a minute of the day as H:MM and wraps the hours, so 1440 gives 0:00 and 787 gives
     * 13:07.
     */
    private fun hm(min: Int) = "%d:%02d".format((min / 60) % 24, min % 60)

    /**
     * Minute of the day on the Seoul clock; 13:07 gives 787.
     */
    private fun kstMinute() = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        .let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    @Test
    fun scheduleBansTodayAndHourWindowsInclusive() {
        // Calendar numbers Sunday 1 through Saturday 7, so subtracting one gives the 0..6 day
        // numbers this test passes to Schedule.
        val today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).get(Calendar.DAY_OF_WEEK) - 1
        assertFalse(Schedule.allowed(listOf(today), "", ""))
        assertTrue(Schedule.allowed(listOf((today + 1) % 7), "", ""))
        // a bad time turns off only the hour ban
        assertTrue(Schedule.allowed(emptyList(), "25h", "06:00"))
        // the hour windows read the clock: answers taken within one minute count
        repeat(3) {
            val m = kstMinute()
            // Keeps m - 2 at 0 or more and m + 3 at 1439 or less; outside 2..1436 the test ends
            // without checking the hour windows.
            if (m !in 2..1436) return
            val got = listOf(
                Schedule.allowed(emptyList(), hm(m - 1), hm(m + 1)),
                Schedule.allowed(emptyList(), hm(m), hm(m)), // both ends are banned
                Schedule.allowed(emptyList(), hm(m + 2), hm(m + 3)),
                // across midnight: from after now to now covers all but the next minute
                Schedule.allowed(emptyList(), hm(m + 2), hm(m)),
                Schedule.allowed(emptyList(), hm(m + 2), hm(m - 2)),
            )
            // The answers count only if the minute is unchanged after they were computed;
            // otherwise the round repeats, up to three times, and if every round crosses a minute
            // boundary nothing is asserted.
            if (kstMinute() == m) return assertEquals(listOf(false, false, true, false, true), got)
        }
    }

    @Test
    fun backupRoundTripSkipsProAndTrial() {
        Store.ensureInitialized(ctx)
        // The trial end is read before the export, so the import can be checked against a planted
        // value.
        val until = Store.usageUntil(ctx)
        Store.setB(ctx, "pro", true)
        Store.setS(ctx, "msg_footer", "footer")
        Store.setI(ctx, "sendDelaySec", 4)
        val backup = Store.exportJson(ctx)
        assertFalse(backup.has("pro"))
        assertEquals(1, backup.getJSONObject("_meta").getInt("schema"))

        Store.sp(ctx).edit().clear().commit()
        // A much later usageUntil is planted in the backup; after the import it must read 0, so
        // the key is not taken from the file.
        backup.put("usageUntil", until + 99_000_000L)
        assertEquals(ImportResult.OK, Store.importJson(ctx, backup))
        assertEquals("footer", Store.s(ctx, "msg_footer"))
        assertEquals(4, Store.i(ctx, "sendDelaySec"))
        assertFalse(Store.b(ctx, "pro"))
        assertEquals(0L, Store.usageUntil(ctx))

        // A schema number above 1 is refused as INCOMPATIBLE.
        val newer = JSONObject().put("_meta", JSONObject().put("schema", 2)).put("x", 1)
        assertEquals(ImportResult.INCOMPATIBLE, Store.importJson(ctx, newer))
    }
}
