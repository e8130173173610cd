/*
 * Saves typed text as the link URL after the activity normalizes it; blank input is ignored.
 */
package kr.torlatix.callback

internal class EditMyLinkUrl(
    private val activity: ListActivity,
    private val link: MyLink,
) : (String) -> Unit {
    override fun invoke(v: String) {
        if (v.isBlank()) return
        activity.updateMyLink(link.copy(url = activity.normalizeUrl(v)))
    }
}
