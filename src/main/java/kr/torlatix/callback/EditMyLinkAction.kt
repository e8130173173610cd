/*
 * Runs the stored action at the chosen index; an out-of-range index throws.
 */
package kr.torlatix.callback

internal class EditMyLinkAction(
    private val acts: ArrayList<() -> Unit>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        acts[i]()
    }
}
