/*
 * Applies the new image list to the stored copy of the template found by id, keeping fields
 * changed since; does nothing if none matches.
 */
package kr.torlatix.callback

internal class EditTemplateImages(
    private val activity: ListActivity,
    private val template: Template,
) : (List<String>) -> Unit {
    override fun invoke(nl: List<String>) {
        val found = Db.templates(activity).firstOrNull { it.id == template.id }
        if (found != null) {
            activity.updateTpl(found.copy(imageUris = nl))
        }
    }
}
