/*
 * Applies the new image list to the stored copy of the item found by id, keeping fields changed
 * since; does nothing if none matches.
 */
package kr.torlatix.callback

internal class EditScheduledImages(
    private val activity: ListActivity,
    private val scheduled: Scheduled,
) : (List<String>) -> Unit {
    override fun invoke(nl: List<String>) {
        val found = Db.scheduled(activity).firstOrNull { it.id == scheduled.id }
        if (found != null) {
            activity.update(found.copy(imageUris = nl))
        }
    }
}
