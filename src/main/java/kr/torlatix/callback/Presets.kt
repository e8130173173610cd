/*
 * Lets the user add ready-made message templates, grouped into categories, to their saved template
 * list. browse opens a category chooser, showCategory lists that category's titles plus a final
 * add-all entry, and preview shows one title and body with add and cancel buttons that both reopen
 * the category list. addOne and addAll read the current templates from Db, skip any whose title
 * already exists, stop at the limit from UsageManager.templateMax, write the result back and show
 * a toast. onChange runs after every add so the caller can refresh.
 */
package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import java.util.concurrent.atomic.AtomicInteger

/**
 * 카테고리별 기본 메시지 패키지. 카테고리를 골라 문구를 하나씩 또는 한꺼번에 템플릿으로 추가한다.
 */
object Presets {

    /**
     * titles and bodies are parallel arrays: titles[i] pairs with bodies[i], so both must have the
     * same length because preview and addAll index bodies by a title index.
     */
    class Category(val nameRes: Int, val titles: IntArray, val bodies: IntArray)

    /**
     * The list order sets the index returned by the chooser in browse; the basic category holds 12
     * pairs and each of the other four holds 6.
     */
    private val CATEGORIES = listOf(
        Category(R.string.preset_cat_basic,
            intArrayOf(R.string.preset_t1, R.string.preset_t2, R.string.preset_t3, R.string.preset_t4, R.string.preset_t5, R.string.preset_t6, R.string.preset_t7, R.string.preset_t8, R.string.preset_t9, R.string.preset_t10, R.string.preset_t11, R.string.preset_t12),
            intArrayOf(R.string.preset_b1, R.string.preset_b2, R.string.preset_b3, R.string.preset_b4, R.string.preset_b5, R.string.preset_b6, R.string.preset_b7, R.string.preset_b8, R.string.preset_b9, R.string.preset_b10, R.string.preset_b11, R.string.preset_b12)),
        Category(R.string.preset_cat_sales,
            intArrayOf(R.string.ps_sa1_t, R.string.ps_sa2_t, R.string.ps_sa3_t, R.string.ps_sa4_t, R.string.ps_sa5_t, R.string.ps_sa6_t),
            intArrayOf(R.string.ps_sa1_b, R.string.ps_sa2_b, R.string.ps_sa3_b, R.string.ps_sa4_b, R.string.ps_sa5_b, R.string.ps_sa6_b)),
        Category(R.string.preset_cat_store,
            intArrayOf(R.string.ps_st1_t, R.string.ps_st2_t, R.string.ps_st3_t, R.string.ps_st4_t, R.string.ps_st5_t, R.string.ps_st6_t),
            intArrayOf(R.string.ps_st1_b, R.string.ps_st2_b, R.string.ps_st3_b, R.string.ps_st4_b, R.string.ps_st5_b, R.string.ps_st6_b)),
        Category(R.string.preset_cat_office,
            intArrayOf(R.string.ps_of1_t, R.string.ps_of2_t, R.string.ps_of3_t, R.string.ps_of4_t, R.string.ps_of5_t, R.string.ps_of6_t),
            intArrayOf(R.string.ps_of1_b, R.string.ps_of2_b, R.string.ps_of3_b, R.string.ps_of4_b, R.string.ps_of5_b, R.string.ps_of6_b)),
        Category(R.string.preset_cat_trade,
            intArrayOf(R.string.ps_tr1_t, R.string.ps_tr2_t, R.string.ps_tr3_t, R.string.ps_tr4_t, R.string.ps_tr5_t, R.string.ps_tr6_t),
            intArrayOf(R.string.ps_tr1_b, R.string.ps_tr2_b, R.string.ps_tr3_b, R.string.ps_tr4_b, R.string.ps_tr5_b, R.string.ps_tr6_b)))

    /**
     * A shared counter that genId appends, so ids made within the same millisecond still differ.
     */
    private val seq = AtomicInteger()

    fun browse(act: Activity, onChange: () -> Unit) {
        Ui.choiceDialog(act, act.getString(R.string.preset_browse),
            CATEGORIES.map { act.getString(it.nameRes) }) { ci -> showCategory(act, CATEGORIES[ci], onChange) }
    }

    // 카테고리별 기본문구 — 한 번에 모두 추가하거나, 개별 미리보기(제목+본문+추가/취소) 후 추가
    private fun showCategory(act: Activity, cat: Category, onChange: () -> Unit) {
        // Add-all is appended last, so its index equals titles.size; with 6 titles, indices 0 to 5
        // open a preview and index 6 adds all.
        val items = cat.titles.map { act.getString(it) } + act.getString(R.string.preset_add_all)
        Ui.choiceDialog(act, act.getString(cat.nameRes), items) { i ->
            if (i == cat.titles.size) { addAll(act, cat); onChange() }
            else preview(act, cat, i, onChange)
        }
    }

    // 개별 미리보기 — 제목과 본문을 보여주고 '추가' 선택 시 즉시 저장한 뒤 카테고리 목록으로 돌아감
    private fun preview(act: Activity, cat: Category, i: Int, onChange: () -> Unit) {
        AlertDialog.Builder(act)
            .setTitle(act.getString(cat.titles[i]))
            .setMessage(act.getString(cat.bodies[i]))
            .setPositiveButton(act.getString(R.string.add)) { _, _ ->
                addOne(act, cat.titles[i], cat.bodies[i]); onChange(); showCategory(act, cat, onChange)
            }
            .setNegativeButton(act.getString(R.string.cancel)) { _, _ -> showCategory(act, cat, onChange) }
            .show()
    }

    private fun addOne(act: Activity, titleRes: Int, bodyRes: Int) {
        val cur = Db.templates(act)
        // The limit is checked before the duplicate check; when the list is full nothing is
        // written and only the limit toast is shown.
        if (cur.size >= UsageManager.templateMax(act)) {
            Ui.toast(act, act.getString(R.string.preset_max, UsageManager.FREE_TEMPLATE_MAX)); return
        }
        val t = act.getString(titleRes)
        // Duplicates are matched on the resolved title text, so an existing template with the same
        // title also blocks the preset.
        if (cur.any { it.title == t }) { Ui.toast(act, act.getString(R.string.preset_dup)); return }
        Db.setTemplates(act, cur + Template(genId(), t, act.getString(bodyRes)))
        Ui.toast(act, act.getString(R.string.preset_added_one))
    }

    private fun addAll(act: Activity, cat: Category) {
        val cur = Db.templates(act).toMutableList()
        val cap = UsageManager.templateMax(act); var capped = false
        for (i in cat.titles.indices) {
            // Titles skipped as duplicates do not count toward the limit; with a limit of 10, 8
            // saved templates and 6 new titles, two are added and capped becomes true.
            if (cur.size >= cap) { capped = true; break }
            val t = act.getString(cat.titles[i])
            if (cur.none { it.title == t }) cur.add(Template(genId(), t, act.getString(cat.bodies[i])))
        }
        // The list is written back in one call, even when every title was a duplicate and nothing
        // was added.
        Db.setTemplates(act, cur)
        Ui.toast(act, if (capped) act.getString(R.string.preset_max, UsageManager.FREE_TEMPLATE_MAX) else act.getString(R.string.presets_added))
    }

    // 현재 시각(36진수) + 순번 + 난수로 템플릿 id 생성
    private fun genId(): String =
        "id" + System.currentTimeMillis().toString(36) + "p" + seq.incrementAndGet() + (0..999).random()
}
