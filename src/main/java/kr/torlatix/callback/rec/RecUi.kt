/*
 * Styles a TextView as a rounded, tinted pill and maps a recording's processing status to a pill
 * kind and Korean label, so statusPill's pair feeds setPill's kind and text. Unknown kinds fall
 * back to slate and unrecognised or null statuses to amber.
 */
package kr.torlatix.callback.rec

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.core.content.ContextCompat
import kr.torlatix.callback.R

/** 통화녹음 화면 공용 UI 헬퍼 */
object RecUi {

    /** (배경톤, 글자색) */
    private fun pillColors(kind: String): Pair<Int, Int> = when (kind) {
        "green"  -> R.color.success_soft to R.color.success
        "amber"  -> R.color.warning_soft to R.color.warning
        "blue"   -> R.color.info_soft to R.color.info
        "red"    -> R.color.danger_soft to R.color.danger
        "teal"   -> R.color.teal_soft to R.color.teal
        else     -> R.color.slate_soft to R.color.slate
    }

    /** 둥근 pill 적용 (bg_pill 공용 drawable + tint) */
    fun setPill(tv: TextView, text: String, kind: String) {
        val (bg, fg) = pillColors(kind)
        tv.text = text
        tv.setBackgroundResource(R.drawable.bg_pill)
        // The shared bg_pill drawable takes its color from this tint, so one drawable serves every
        // kind.
        tv.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(tv.context, bg))
        tv.setTextColor(ContextCompat.getColor(tv.context, fg))
        // Converts 10dp horizontal and 3dp vertical padding to pixels; at density 2.0 that is 20px
        // and 6px.
        val d = tv.resources.displayMetrics.density
        tv.setPadding((10 * d).toInt(), (3 * d).toInt(), (10 * d).toInt(), (3 * d).toInt())
        // A plain float size is read as sp.
        tv.textSize = 12f
    }

    /** 녹음 처리 상태 → (pill 종류, 표시 문구) */
    fun statusPill(status: String?): Pair<String, String> = when (status) {
        "done" -> "green" to "완료"
        "error" -> "red" to "오류"
        else -> "amber" to "대기"
    }
}
