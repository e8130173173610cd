/*
 * Offers a saved image library beside the gallery when attaching images. pickSource goes straight
 * to the gallery when the library is empty and otherwise asks which source to use. The library
 * path runs selectDialog, which lists only entries with a non-blank uri and passes the checked
 * uris to its callback on OK. merge then folds those uris into an existing list without
 * duplicates, capped at max.
 */
package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 자주 쓰는 이미지 라이브러리 선택 다이얼로그 (갤러리와 병행). */
object MyImages {
    fun isEmpty(ctx: Context) = Db.myImages(ctx).isEmpty()

    /** 첨부 시작: 라이브러리 비었으면 갤러리 바로, 있으면 갤러리/라이브러리 선택. */
    fun pickSource(act: Activity, onGallery: () -> Unit, onLibrary: (List<String>) -> Unit) {
        // This counts all entries, including blank-uri ones that selectDialog drops, so such a
        // library still offers the choice and then ends at the empty toast.
        if (isEmpty(act)) { onGallery(); return }
        Ui.choiceDialog(act, act.getString(R.string.img_src_pick),
            listOf(act.getString(R.string.img_src_gallery), act.getString(R.string.img_src_library))) {
            if (it == 0) onGallery() else selectDialog(act, onLibrary)
        }
    }

    /** 자주 쓰는 이미지 체크 선택 다이얼로그. */
    fun selectDialog(act: Activity, onPicked: (List<String>) -> Unit) {
        val items = Db.myImages(act).filter { it.uri.isNotBlank() }
        if (items.isEmpty()) {
            Ui.toast(act, act.getString(R.string.myimage_empty)); return
        }
        // This set keeps checked uris in check order, and two entries that share one uri become a
        // single element.
        val selected = linkedSetOf<String>()
        val pad = Ui.dp(act, 16)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, Ui.dp(act, 8), pad, 0)
        }
        for (m in items) {
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6))
            }
            val cb = CheckBox(act).apply {
                setOnCheckedChangeListener { _, ch -> if (ch) selected.add(m.uri) else selected.remove(m.uri) }
            }
            row.addView(cb)
            row.addView(Ui.thumbView(act, m.uri, 48))
            row.addView(TextView(act).apply {
                text = m.label.ifBlank { act.getString(R.string.none) }
                setTextColor(Ui.INK); textSize = 14.5f
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.isClickable = true
            // Tapping anywhere on the row flips the checkbox, which fires its listener, so the
            // selected set stays in step.
            row.setOnClickListener { cb.isChecked = !cb.isChecked }
            box.addView(row)
        }
        val scroll = ScrollView(act).apply { addView(box) }
        // OK with nothing checked closes without calling onPicked.
        AlertDialog.Builder(act)
            .setTitle(act.getString(R.string.myimage_pick_title))
            .setView(scroll)
            .setPositiveButton(act.getString(R.string.ok)) { _, _ ->
                if (selected.isNotEmpty()) onPicked(selected.toList())
            }
            .setNegativeButton(act.getString(R.string.cancel), null)
            .show()
    }

    /** 기존 첨부 URI와 라이브러리 선택을 합치되 중복 제거, 최대 [max]장. */
    fun merge(ctx: Context, existing: List<String>, picked: List<String>, max: Int): List<String> {
        val out = existing.toMutableList()
        // For example, existing [a, b], picked [b, c, d] and max 3 build [a, b, c, d], which shows
        // the toast and returns [a, b, c].
        for (u in picked) if (u !in out) out.add(u)
        if (out.size > max) Ui.toast(ctx, ctx.getString(R.string.img_max, max))
        return out.take(max)
    }
}
