/*
 * Sets text position from the picked index: 1 means bottom, any other index means top.
 */
package kr.torlatix.callback

internal class EditScheduledPosition(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        activity.update(scheduled.copy(textPosition = if (idx == 1) "bottom" else "top"))
    }
}
