package kr.torlatix.callback

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

/** 검색어가 바뀔 때마다 연락처 목록을 다시 그림 */
internal class ContactSearchWatcher(private val listBox: LinearLayout, private val all: ArrayList<Contact>, private val countTv: TextView, private val activity: ListActivity, private val cap: Int, private val selected: LinkedHashSet<String>) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as an empty query.
        val q = s?.toString().orEmpty()
        showContactsDialogRebuild(
            listBox, all, countTv, activity,
            cap, selected, q
        )
    }
    /**
     * Only the final text matters, so the other two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
