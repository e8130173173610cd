/*
 * Sets template text position from the picked index: 1 means bottom, any other index means top.
 */
package kr.torlatix.callback

internal class EditTemplatePosition(
    private val activity: ListActivity,
    private val template: Template,
) : (Int) -> Unit {
    override fun invoke(idx: Int) {
        activity.updateTpl(template.copy(textPosition = if (idx == 1) "bottom" else "top"))
    }
}
