/*
 * Targets the group at the picked index and clears individual numbers, so only one target kind is
 * set.
 */
package kr.torlatix.callback

internal class EditTargetGroup(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
    private val groups: List<Group>,
) : (Int) -> Unit {
    override fun invoke(gi: Int) {
        activity.update(scheduled.copy(groupId = groups[gi].id, numbers = emptyList()))
    }
}
