package kr.torlatix.callback

import android.widget.LinearLayout

internal class ManageImagesChange(private val onChange: (List<String>) -> Unit, private val container: LinearLayout, private val activity: ListActivity) : (List<String>) -> Unit {
    override fun invoke(images: List<String>) {
        // Reports the new list first, then redraws the container from that same list.
        onChange(images)
        manageImagesDialogRebuild(container, activity, onChange, images)
    }
}
