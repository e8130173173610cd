package kr.torlatix.callback

internal class EditMyLinkTitle(
    private val activity: ListActivity,
    private val link: MyLink,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Blank labels are dropped; any other label is saved exactly as typed.
        if (v.isBlank()) return
        activity.updateMyLink(link.copy(label = v))
    }
}
