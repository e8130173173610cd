package kr.torlatix.callback

/**
 * Callback that redraws the activity's list by calling render again.
 */
internal class RenderAgain(private val activity: ListActivity) : () -> Unit {
    override fun invoke() {
        activity.render()
    }
}
