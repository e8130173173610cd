/*
 * Sets send method from the picked index: 1 means image, any other index means text.
 */
package kr.torlatix.callback

internal class EditScheduledSendMethod(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        activity.update(scheduled.copy(sendMethod = if (idx == 1) "image" else "text"))
    }
}
