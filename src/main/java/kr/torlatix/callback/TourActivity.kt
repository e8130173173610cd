/*
 * Shows a tour of the app's features, grouped into titled sections, with a count of how many
 * entries the user has opened. Each entry's seen state is a boolean in Store under "tour_seen_"
 * plus the entry key. Tapping a row marks it seen and opens a dialog with its description.
 * Dismissing the dialog rebuilds the list so the new pill and count appear. The dialog's open
 * button runs the entry's lambda, which calls set, list or home to move to another screen, and
 * onResume rebuilds again on return.
 */
package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class TourActivity : Activity() {

    /**
     * key names the Store flag for this entry, so keys must differ across all sections or two rows
     * would share one seen state. open receives the activity so the lambda can call its public
     * launch helpers.
     */
    private class Item(
        val key: String, val icon: Int, val nameRes: Int, val descRes: Int,
        val open: (TourActivity) -> Unit
    )

    /**
     * Pairs are shown in list order: a section header string, then its rows. There are 24 items in
     * all (2+5+2+3+4+8), which is the denominator of the progress line.
     */
    private val sections: List<Pair<Int, List<Item>>> = listOf(
        R.string.navsec_callerid_block to listOf(
            Item("caller_id", R.drawable.ic_caller_id, R.string.nav_callerid, R.string.tour_caller_id) { it.set("caller_id") },
            Item("blocklist", R.drawable.ic_block, R.string.nav_blocklist, R.string.tour_blocklist) { it.list("blocklist") },
        ),
        R.string.navsec_callback to listOf(
            Item("missed", R.drawable.ic_missed, R.string.nav_missed, R.string.tour_missed) { it.set("missed") },
            Item("after_recv", R.drawable.ic_after_recv, R.string.nav_after_recv, R.string.tour_after_recv) { it.set("after_recv") },
            Item("after_out", R.drawable.ic_after_out, R.string.nav_after_out, R.string.tour_after_out) { it.set("after_out") },
            Item("failed", R.drawable.ic_failed, R.string.nav_failed, R.string.tour_failed) { it.set("failed") },
            Item("blocked", R.drawable.ic_blocked, R.string.nav_blocked, R.string.tour_blocked) { it.set("blocked") },
        ),
        R.string.navsec_sms to listOf(
            Item("sms_reply", R.drawable.ic_sms_reply, R.string.nav_sms_reply, R.string.tour_sms_reply) { it.set("sms_reply") },
            Item("excludes", R.drawable.ic_excludes, R.string.nav_excludes, R.string.tour_excludes) { it.list("excludes") },
        ),
        R.string.navsec_forward to listOf(
            Item("fwd_missed", R.drawable.ic_fwd_missed, R.string.nav_fwd_missed, R.string.tour_fwd_missed) { it.set("forward_missed") },
            Item("fwd_sms", R.drawable.ic_fwd_sms, R.string.nav_fwd_sms, R.string.tour_fwd_sms) { it.set("forward_sms") },
            Item("fwd_noti", R.drawable.ic_fwd_noti, R.string.nav_fwd_noti, R.string.tour_fwd_noti) { it.set("forward_noti") },
        ),
        R.string.navsec_send to listOf(
            Item("groups", R.drawable.ic_groups, R.string.nav_groups, R.string.tour_groups) { it.list("groups") },
            Item("group_send", R.drawable.ic_group_send, R.string.nav_group_send, R.string.tour_group_send) { it.home() },
            Item("scheduled", R.drawable.ic_scheduled, R.string.nav_scheduled, R.string.tour_scheduled) { it.list("scheduled") },
            Item("templates", R.drawable.ic_templates, R.string.nav_templates, R.string.tour_templates) { it.list("templates") },
        ),
        R.string.navsec_etc to listOf(
            Item("namecard", R.drawable.ic_namecard, R.string.nav_namecard, R.string.tour_namecard) { it.set("namecard") },
            Item("myimages", R.drawable.ic_image, R.string.nav_myimages, R.string.tour_myimages) { it.list("myimages") },
            Item("mylinks", R.drawable.ic_link, R.string.nav_mylinks, R.string.tour_mylinks) { it.list("mylinks") },
            Item("storeroute", R.drawable.ic_map, R.string.nav_storeroute, R.string.tour_storeroute) { it.set("storeroute") },
            Item("carrier", R.drawable.ic_carrier, R.string.nav_carrier, R.string.tour_carrier) { it.set("carrier") },
            Item("options", R.drawable.ic_options, R.string.nav_options, R.string.tour_options) { it.set("options") },
            Item("backup", R.drawable.ic_backup, R.string.menusec_backup, R.string.tour_backup) {
                // Unlike the other entries, backup launches MenuActivity directly rather than
                // going through set or list.
                it.startActivity(Intent(it, MenuActivity::class.java))
            },
            Item("usage", R.drawable.ic_bolt, R.string.usage_title, R.string.tour_usage) { it.home() },
        ),
    )

    /**
     * Assigned in onCreate, which always runs before onResume, so build never sees it
     * uninitialized.
     */
    private lateinit var content: LinearLayout

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context before any resource lookup, so every getString here goes through
        // LocaleManager's context.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        content = Ui.screen(this, getString(R.string.tour_title),
            getString(R.string.tour_intro))
    }

    override fun onResume() {
        super.onResume()
        build()
    }

    private fun build() {
        // build runs on every resume and every dialog dismissal, so old views must be cleared or
        // the rows would stack up.
        content.removeAllViews()

        val all = sections.flatMap { it.second }
        // Counts items whose flag is set. With 3 entries opened, the header shows guide_progress
        // formatted with 3 and 24.
        val seen = all.count { Store.b(this, "tour_seen_" + it.key, false) }

        val head = Ui.card(this)
        head.addView(TextView(this).apply {
            text = getString(R.string.guide_progress, seen, all.size)
            setTextColor(Ui.TEAL)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, Ui.dp(this@TourActivity, 8), 0,
                Ui.dp(this@TourActivity, 2))
        })
        head.addView(TextView(this).apply {
            text = getString(R.string.tour_intro)
            setTextColor(Ui.MUTED)
            textSize = 13f
            setPadding(0, 0, 0, Ui.dp(this@TourActivity, 8))
        })
        Ui.add(content, head)

        for ((secRes, items) in sections) {
            content.addView(Ui.header(this, getString(secRes)))
            for (item in items) {
                val done = Store.b(this, "tour_seen_" + item.key, false)
                // Only seen rows get a pill; null leaves the row without one.
                val pill = if (done) Ui.Pill(getString(R.string.tour_seen), true) else null
                // A fresh LayoutParams for each row gives every row its own 6dp top margin.
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.topMargin = Ui.dp(this, 6)
                val row = Ui.navRow(this, item.icon, getString(item.nameRes), pill) {
                    showDetail(item)
                }
                content.addView(row, lp)
            }
        }
    }

    private fun showDetail(item: Item) {
        // The flag is written before the dialog appears, so closing it with OK or back still
        // counts the entry as seen.
        Store.setB(this, "tour_seen_" + item.key, true)
        AlertDialog.Builder(this)
            .setTitle(getString(item.nameRes))
            .setMessage(getString(item.descRes))
            .setPositiveButton(getString(R.string.tour_open_screen)) { _, _ -> item.open(this) }
            .setNegativeButton(getString(R.string.ok), null)
            .setOnDismissListener { build() }
            .show()
    }

    /**
     * The "section" extra names which part of SettingsActivity to show, for example "missed" or
     * "forward_sms".
     */
    fun set(section: String) = startActivity(Intent(this, SettingsActivity::class.java).putExtra("section", section))
    /**
     * Same pattern as set, but for list-type sections such as "blocklist" or "templates".
     */
    fun list(section: String) = startActivity(Intent(this, ListActivity::class.java).putExtra("section", section))
    /**
     * Closes the tour and returns to the previous activity in the task.
     */
    fun home() = finish()
}
