/*
 * Replaces the scheduled item's body with the given text as is, blank included.
 */
package kr.torlatix.callback

internal class EditScheduledText(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (String) -> Unit {
    override fun invoke(v: String) {
        activity.update(scheduled.copy(body = v))
    }
}
