package kr.torlatix.callback

import android.widget.LinearLayout

/** 검색어가 바뀔 때마다 연락처 목록을 다시 그림 */
class ListActivityShowContactsWatcher(private val listBox: LinearLayout, private val all: java.util.ArrayList<*>, private val countTv: android.widget.TextView, private val activity: ListActivity, private val cap: Int, private val selected: java.util.LinkedHashSet<*>) : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // A null Editable is treated as an empty query.
                val q = s?.toString().orEmpty()
                // The fields are held as wildcard types and cast back without a check, so a wrong
                // element type only fails when it is read.
                @Suppress("UNCHECKED_CAST")
                showContactsDialogRebuild(
                    listBox, all as java.util.ArrayList<Contact>, countTv, activity,
                    cap, selected as java.util.LinkedHashSet<String>, q
                )
            }
            /**
             * Only the final text matters, so the other two callbacks do nothing.
             */
            override fun beforeTextChanged(c: CharSequence?, i: Int, n: Int, a: Int) {}
            override fun onTextChanged(c: CharSequence?, i: Int, bb: Int, co: Int) {}
        }
