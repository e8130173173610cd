/*
 * Runs the stored action at the given index; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package kr.torlatix.callback

internal class EditTemplateAction(private val acts: ArrayList<() -> Unit>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        acts[i].invoke()
    }
}
