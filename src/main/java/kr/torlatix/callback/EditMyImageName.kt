/*
 * Saves non-blank typed text, trimmed, as the image label; blank input changes nothing.
 */
package kr.torlatix.callback

internal class EditMyImageName(
    private val activity: ListActivity,
    private val image: MyImage,
) : (String) -> Unit {
    override fun invoke(v: String) {
        if (v.isBlank()) return
        activity.updateMyImage(image.copy(label = v.trim()))
    }
}
