/*
 * Stores the given time string on the scheduled item unchanged, without parsing it.
 */
package kr.torlatix.callback

internal class EditScheduledTime(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.update(scheduled.copy(time = v))
    }
}
