package kr.torlatix.callback

import android.widget.EditText

/**
 * Appends the numbers picked in the group dialog to the given text field.
 */
internal class ManageGroupAppend(private val activity: ListActivity, private val et: EditText) : (List<String>) -> Unit {
    override fun invoke(nums: List<String>) {
        activity.appendNumbers(et, nums)
    }
}
