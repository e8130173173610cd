/*
 * Keeps a hard-coded newest-first list of releases, each pairing a version label and date with a
 * string resource. text formats the first five entries into one block, separated by blank lines.
 */
package kr.torlatix.callback

import android.content.Context

/** 인앱 '변경사항' 타임라인.
 *  최신 항목이 위. 모든 릴리스를 1줄 요약으로 쌓아둔다. */
object ChangeLog {

    /**
     * summaryRes is a string resource id, resolved only when text runs, so the summary follows the
     * context's current locale.
     */
    private data class Entry(val version: String, val date: String, val summaryRes: Int)

    /**
     * Order matters: text takes entries from the head, so new releases must be added at the top.
     */
    private val entries = listOf(
        Entry("1.0.17", "2026-07-11", R.string.cl_117),
        Entry("1.0.16", "2026-07-11", R.string.cl_116),
        Entry("1.0.15", "2026-07-11", R.string.cl_115),
        Entry("1.0.14", "2026-07-11", R.string.cl_114),
        Entry("1.0.13", "2026-07-11", R.string.cl_113),
        Entry("1.0.12", "2026-07-10", R.string.cl_112),
        Entry("1.0.10", "2026-07-10", R.string.cl_110),
        Entry("1.0.9",  "2026-07-10", R.string.cl_109),
        Entry("1.0.8",  "2026-07-09", R.string.cl_108),
        Entry("1.0.7",  "2026-07-09", R.string.cl_107),
        Entry("0.9.4",  "2026-06-25", R.string.cl_094),
        Entry("0.9.3",  "2026-06-25", R.string.cl_093),
        Entry("0.9.2",  "2026-06-25", R.string.cl_092),
        Entry("0.9.1",  "2026-06-24", R.string.cl_091),
        Entry("0.9.0",  "2026-06-23", R.string.cl_090),
        Entry("0.8.0",  "2026-06-22", R.string.cl_080),
        Entry("0.7.0",  "2026-06-21", R.string.cl_070),
    )

    /** 최신 5개만. */
    fun text(ctx: Context): String =
        entries.take(5).joinToString("\n\n") { "v${it.version}  ·  ${it.date}\n${ctx.getString(it.summaryRes)}" }
}
