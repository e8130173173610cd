package kr.torlatix.callback

import android.widget.EditText

/**
 * On confirm, appends the chosen numbers to the target text field.
 */
internal class NumbersDialogAppend(private val activity: ListActivity, private val et: EditText) : (List<String>) -> Unit {
    override fun invoke(nums: List<String>) {
        activity.appendNumbers(et, nums)
    }
}
