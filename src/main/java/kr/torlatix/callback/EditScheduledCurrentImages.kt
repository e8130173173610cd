/*
 * Looks up this scheduled item by id in Db.scheduled and returns its current image URIs, or an
 * empty list when no item matches.
 */
package kr.torlatix.callback

internal class EditScheduledCurrentImages(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : () -> List<String> {
    override fun invoke(): List<String> {
        val found = Db.scheduled(activity).firstOrNull { it.id == scheduled.id }
        return found?.imageUris ?: emptyList()
    }
}
