/*
 * Looks up this template by id in Db.templates and returns its current image URIs, or an empty
 * list when no template matches.
 */
package kr.torlatix.callback

internal class EditTemplateCurrentImages(
    private val activity: ListActivity,
    private val template: Template,
) : () -> List<String> {
    override fun invoke(): List<String> {
        val found = Db.templates(activity).firstOrNull { it.id == template.id }
        return found?.imageUris ?: emptyList()
    }
}
