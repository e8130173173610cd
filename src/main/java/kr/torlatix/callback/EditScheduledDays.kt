/*
 * Replaces the scheduled item's day list with the picked list exactly as passed.
 */
package kr.torlatix.callback

internal class EditScheduledDays(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (List<Int>) -> Unit {
    override fun invoke(d: List<Int>) {
        activity.update(scheduled.copy(days = d))
    }
}
