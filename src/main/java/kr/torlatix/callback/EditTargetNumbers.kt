/*
 * Targets the given numbers and blanks the group id, so numbers replace any group target.
 */
package kr.torlatix.callback

internal class EditTargetNumbers(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (List<String>) -> Unit {
    override fun invoke(nums: List<String>) {
        activity.update(scheduled.copy(groupId = "", numbers = nums))
    }
}
