/*
 * Maps the picked index to a recurrence: 0 once, 1 daily, 2 weekly, 3 monthly; other indexes
 * throw.
 */
package kr.torlatix.callback

internal class EditScheduledFrequency(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (Int) -> Unit {
    override fun invoke(r: Int) {
        activity.update(scheduled.copy(recurrence = listOf("once", "daily", "weekly", "monthly")[r]))
    }
}
