/*
 * Replaces the days with one picked day, clamped to 1–31, so 0 becomes 1 and 40 becomes 31.
 */
package kr.torlatix.callback

internal class EditScheduledDay(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        activity.update(scheduled.copy(days = listOf(n.coerceIn(1, 31))))
    }
}
