/*
 * A do-nothing action, usable wherever a () -> Unit callback is required.
 */
package kr.torlatix.callback

internal object ManageImagesNoop : () -> Unit {
    override fun invoke() {}
}
