package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 이용권(패스) 화면 — 혜택, Play가 돌려준 요금제, 구매 복원.
 * Pro 여부는 BillingManager.sync의 답으로만 바뀐다(Store "pro").
 */
class PassActivity : Activity() {

    private lateinit var content: LinearLayout

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = Ui.screen(this, getString(R.string.menu_pro), getString(R.string.pass_help))
    }

    override fun onResume() {
        super.onResume()
        BillingManager.onProChanged = {
            runOnUiThread { if (!isFinishing) { if (BillingManager.isPro(this)) Ui.toast(this, getString(R.string.pass_thanks)); render() } }
        }
        render()
    }

    override fun onPause() {
        BillingManager.onProChanged = null
        super.onPause()
    }

    private fun note(parent: LinearLayout, s: String, color: Int = Ui.MUTED, size: Float = 13f) =
        parent.addView(TextView(this).apply {
            text = s; setTextColor(color); textSize = size
            setPadding(0, Ui.dp(this@PassActivity, 4), 0, Ui.dp(this@PassActivity, 4))
        })

    private fun render() {
        content.removeAllViews()
        val head = Ui.card(this).apply { setPadding(paddingLeft, Ui.dp(this@PassActivity, 10), paddingRight, Ui.dp(this@PassActivity, 10)) }
        if (UsageManager.isPro(this)) {
            note(head, getString(R.string.pass_active), Ui.TEAL, 20f)
            note(head, getString(R.string.pass_active_desc))
            Ui.add(content, head)
            Ui.add(content, Ui.navRow(this, R.drawable.ic_payment, getString(R.string.pass_manage), null) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/account/subscriptions?sku=${BillingManager.PRODUCT_ID}&package=$packageName")))
                } catch (_: Exception) { Ui.toast(this, getString(R.string.cannot_open_settings)) }
            })
            return
        }
        note(head, getString(R.string.pro_body), Ui.INK, 14f)
        note(head, getString(R.string.pass_benefits_title), Ui.TEAL, 15f)
        listOf(R.string.pass_benefit_1, R.string.pass_benefit_2, R.string.pass_benefit_3).forEach { note(head, "· " + getString(it)) }
        Ui.add(content, head)
        content.addView(Ui.header(this, getString(R.string.pass_plans_title)))
        val plans = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        note(plans, getString(R.string.pass_loading))
        content.addView(plans)
        BillingManager.queryPlans(this) { pd, list ->
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                plans.removeAllViews()
                if (pd == null || list.isEmpty()) note(plans, getString(R.string.pass_unavailable))
                else for (p in list) {
                    val yearly = p.basePlanId == BillingManager.PLAN_YEARLY
                    val title = if (yearly) getString(R.string.pass_yearly) + " · " + getString(R.string.pass_price_year, p.formattedPrice)
                        else getString(R.string.pass_monthly) + " · " + getString(R.string.pass_price_month, p.formattedPrice)
                    Ui.add(plans, Ui.navRow(this, R.drawable.ic_pro, title,
                        if (yearly) Ui.Pill(getString(R.string.pass_yearly_badge), true) else null) {
                        BillingManager.launchPurchase(this, pd, p.offerToken) { Ui.toast(this, getString(R.string.pass_unavailable)) }
                    })
                }
            }
        }
        Ui.add(content, Ui.navRow(this, R.drawable.ic_restore, getString(R.string.pass_restore), null) {
            BillingManager.sync(this) { active ->
                runOnUiThread {
                    Ui.toast(this, getString(if (active == true) R.string.pass_restore_done else R.string.pass_unavailable))
                    if (!isFinishing) render()
                }
            }
        }, 16)
        note(content, getString(R.string.pass_note), Ui.HINT, 12f)
    }

    companion object {
        /** 패스 전용 기능의 관문: 패스 이용 중일 때만 true. 아니면 이유를 알리고 패스 화면을 권한다. */
        fun gate(act: Activity, reason: String): Boolean {
            if (UsageManager.isPro(act)) return true
            AlertDialog.Builder(act).setTitle(act.getString(R.string.menu_pro)).setMessage(reason)
                .setPositiveButton(act.getString(R.string.pass_view)) { _, _ ->
                    act.startActivity(Intent(act, PassActivity::class.java))
                }
                .setNegativeButton(act.getString(R.string.cancel), null).show()
            return false
        }
    }
}
