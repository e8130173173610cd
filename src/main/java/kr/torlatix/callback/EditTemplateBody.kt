/*
 * Replaces the template body with the given text as is, blank included.
 */
package kr.torlatix.callback

internal class EditTemplateBody(
    private val activity: ListActivity,
    private val template: Template,
) : (String) -> Unit {
    override fun invoke(b: String) {
        activity.updateTpl(template.copy(body = b))
    }
}
