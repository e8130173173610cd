package kr.torlatix.callback

internal class EditTemplateName(
    private val activity: ListActivity,
    private val template: Template,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Blank input leaves the current title unchanged; other input is saved as typed.
        if (v.isBlank()) return
        activity.updateTpl(template.copy(title = v))
    }
}
