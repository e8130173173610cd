/*
 * Shows a first-run checklist whose row states are rebuilt from Guide.doneFlags on every resume,
 * so a change made in another screen appears when the user comes back. Each row's tap either asks
 * for missing core runtime permissions, starts the battery optimization exemption request, or
 * opens another activity with a "section" extra. Permission answers arrive in
 * onRequestPermissionsResult, which rebuilds the list and sends the user to the app details screen
 * when no dialog can be shown any more. The finish button stores guide_done before closing.
 */
package kr.torlatix.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 첫설치 체크리스트 — “한 번이면 되는 것”들을 모아 상태와 함께 보여주고 바로 처리시킴.
 *
 * ★ 이 화면은 '설명'이 아니라 '처리'다:
 *   상태 표시 = Guide.doneFlags의 값에서 나옴.
 *   항목을 누르면 권한/배터리 요청을 띄우거나, 그 설정이 있는 Activity를 그 section으로 열어줌.
 *   '끝내기'를 누르면 guide_done을 저장하고 닫음.
 */
class GuideActivity : Activity() {

    /**
     * Container returned by Ui.screen in onCreate; build clears and refills it, which is safe
     * because onCreate always runs before onResume.
     */
    private lateinit var content: LinearLayout

    /**
     * Wrapping the base context with LocaleManager makes every getString call in this activity
     * resolve through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    /** 처리 항목 한 줄 — 아이콘·제목·설명과 누르면 실행할 동작. */
    private class Step(val icon: Int, val titleRes: Int, val descRes: Int,
                       val required: Boolean, val action: () -> Unit)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = Ui.screen(this, getString(R.string.guide_title), getString(R.string.guide_intro))
    }

    /** 권한/설정 화면에서 돌아왔을 때 갱신 — onResume에서 build() 호출. */
    override fun onResume() { super.onResume(); build() }

    /**
     * flags is matched to steps by position, so flags[i] must describe steps[i] and the step order
     * must follow the order of Guide.doneFlags; a flags list shorter than steps makes flags[i]
     * throw.
     */
    private fun build() {
        // build runs on every resume and after every permission result, so without clearing, each
        // run would append a second copy of the whole list.
        content.removeAllViews()
        val flags = Guide.doneFlags(this)

        // 진행 한 줄: 완료 개수 / 전체 개수.
        val progCard = Ui.card(this)
        progCard.addView(TextView(this).apply {
            // Counts true entries over the flag list size, e.g. flags [true, true, false, false,
            // false, false, false] gives 2 of 7.
            text = getString(R.string.guide_progress, flags.count { it }, flags.size)
            setTextColor(Ui.TEAL); textSize = 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, Ui.dp(this@GuideActivity, 10), 0, Ui.dp(this@GuideActivity, 2))
        })
        progCard.addView(TextView(this).apply {
            text = getString(R.string.guide_intro); setTextColor(Ui.MUTED); textSize = 13f
            setPadding(0, 0, 0, Ui.dp(this@GuideActivity, 10))
        })
        Ui.add(content, progCard)

        // 항목 정의 — 상태(ok)는 flags에서, 탭 동작은 해당 설정 Activity+section 또는 runtime 권한 요청.
        val steps = listOf(
            Step(R.drawable.ic_perm_role, R.string.gs_perm_t, R.string.gs_perm_d, true) { requestCore() },
            Step(R.drawable.ic_bolt, R.string.gs_battery_t, R.string.gs_battery_d, true) { requestIgnoreBattery() },
            Step(R.drawable.ic_missed, R.string.gs_missed_t, R.string.gs_missed_d, true) {
                open(SettingsActivity::class.java, "missed") },
            Step(R.drawable.ic_namecard, R.string.gs_card_t, R.string.gs_card_d, false) {
                open(SettingsActivity::class.java, "namecard") },
            Step(R.drawable.ic_image, R.string.gs_image_t, R.string.gs_image_d, false) {
                open(ListActivity::class.java, "myimages") },
            Step(R.drawable.ic_templates, R.string.gs_preset_t, R.string.gs_preset_d, false) {
                open(ListActivity::class.java, "templates") },
            Step(R.drawable.ic_backup, R.string.gs_backup_t, R.string.gs_backup_d, false) {
                startActivity(Intent(this, MenuActivity::class.java)) }, // 백업/복원은 메뉴에서 — 여기선 허브로
        )

        // 체크리스트 본문 — ok면 '완료', 필수면 '할 일', 아니면 '선택' 표시.
        steps.forEachIndexed { i, s ->
            val ok = flags[i]
            // Done is checked first, so a completed required step shows done; only unfinished
            // steps are split into to-do for required and optional for the rest.
            val btnText = when {
                ok -> getString(R.string.state_done)
                s.required -> getString(R.string.state_todo)
                else -> getString(R.string.state_optional)
            }
            // Rows are numbered from 1 by list index, so reordering steps renumbers them and
            // changes which flag each row reads.
            val row = Ui.navRow(this, s.icon, "${i + 1}. " + getString(s.titleRes),
                Ui.Pill(btnText, ok), s.action)
            content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                it.topMargin = Ui.dp(this, 10) })
            content.addView(TextView(this).apply {
                text = getString(s.descRes); setTextColor(Ui.MUTED); textSize = 12.5f
                setPadding(Ui.dp(this@GuideActivity, 14), Ui.dp(this@GuideActivity, 4),
                    Ui.dp(this@GuideActivity, 8), 0)
            })
        }

        // 하단 큰 버튼 3개: 둘러보기(투어), 개요, 끝내기.
        Ui.add(content, bigBtn(getString(R.string.tour_title), false) {
            startActivity(Intent(this, TourActivity::class.java)) }, 18)
        Ui.add(content, bigBtn(getString(R.string.guide_overview), false) {
            Ui.alert(this, getString(R.string.guide_overview), getString(R.string.guide_overview_body))
        }, 10)
        Ui.add(content, bigBtn(getString(R.string.guide_finish), true) {
            // 명시적 종료 → guide_done 저장해서 다시 안 띄움.
            Store.setB(this, Guide.DONE, true); finish()
        }, 10)
        content.addView(TextView(this).apply {
            text = getString(R.string.guide_reopen_hint); setTextColor(Ui.HINT); textSize = 12f
            gravity = android.view.Gravity.CENTER
            setPadding(0, Ui.dp(this@GuideActivity, 10), 0, 0)
        })
    }

    private fun bigBtn(label: String, filled: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 15f; gravity = android.view.Gravity.CENTER
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(if (filled) Color.WHITE else Ui.TEAL)
        setPadding(0, Ui.dp(this@GuideActivity, 13), 0, Ui.dp(this@GuideActivity, 13))
        background = GradientDrawable().apply {
            cornerRadius = Ui.dp(this@GuideActivity, 8).toFloat()
            // The filled style is a solid teal background; the outlined style is white with a
            // 2-pixel teal border.
            if (filled) setColor(Ui.TEAL) else { setColor(Color.WHITE); setStroke(2, Ui.TEAL) }
        }
        setOnClickListener { onClick() }
    }

    /** 해당 섹션으로 바로 — 사용자가 그 자리에서 직접 처리. */
    private fun open(cls: Class<*>, section: String) {
        // The target activity gets the section name as a string extra under the key "section".
        startActivity(Intent(this, cls).putExtra("section", section))
    }

    /** 핵심 runtime 권한 중 아직 없는 것만 한 번에 묻고, 결과는 onRequestPermissionsResult에서 받음. */
    private fun requestCore() {
        // Only permissions not yet granted are requested, so granted ones never trigger a dialog
        // again.
        val needed = Guide.corePerms().filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        // With nothing left to ask, the tap just shows the done toast and no dialog is started.
        if (needed.isEmpty()) { Ui.toast(this, getString(R.string.state_done)); return }
        ActivityCompat.requestPermissions(this, needed.toTypedArray(), RC_PERMS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored here.
        if (requestCode != RC_PERMS) return
        build() // 권한 다이얼로그 결과를 즉시 반영해 상태 표시 갱신
        // '다시 묻지 않음' 영구 거부면 시스템 권한창이 더는 안 뜸 — 앱 상세로 보내 손수 켜게 한다.
        val perms2 = Guide.corePerms().filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        // Permanently denied only when some permission is still missing and no missing one wants a
        // rationale; e.g. two missing, both false, opens app details, while one true leaves things
        // as they are.
        val permanentlyDenied = perms2.isNotEmpty() && perms2.none { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
        if (permanentlyDenied) {
            Ui.toast(this, getString(R.string.perm_open_settings))
            // If no activity handles the app details intent, the exception is swallowed and only
            // the toast remains.
            try { startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName))) } catch (_: Exception) {}
        }
    }

    /** 배터리 최적화 예외 — 시스템 다이얼로그. 열 수 없으면 목록 화면으로 보내 손수 처리하게 함. */
    private fun requestIgnoreBattery() {
        // An exemption that is already granted only shows the done toast.
        if (Guide.batteryOk(this)) { Ui.toast(this, getString(R.string.state_done)); return }
        try { startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"))) }
        catch (e: Exception) { try { startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {} }
    }

    /**
     * Request code linking requestCore to the check in onRequestPermissionsResult.
     */
    companion object { private const val RC_PERMS = 7001 }
}
