/*
 * Runs the app's home screen. On creation it initializes storage, shows ads only for non-pass
 * users, registers the MMS watcher and re-registers scheduled-send alarms. It then draws a usage
 * panel and a card menu rebuilt from database and preference state. Every resume redraws the
 * screen, re-syncs billing (redrawing again when the result arrives) and runs the popups in
 * priority order: the first-run dialog holds back everything else until it is answered, then at
 * most one special-permission prompt, then the expiry and review prompts. Group sending goes from
 * group choice to message kind to a preview dialog to a background send thread, and external image
 * picking hands the chosen group across `onActivityResult` through `pendingGroup`.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kr.torlatix.callback.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in `onCreate` before any view work. `renderUsage`, `buildNav` and the billing
     * callbacks all read it, so none of them may run before inflation.
     */
    private lateinit var binding: ActivityMainBinding

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through `LocaleManager` so every `getString` in this activity
        // resolves against the wrapped context.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come first, because every later step in `onCreate` reads preferences or data
        // through `Store` or `Db`.
        Store.ensureInitialized(this)
        ReviewPrompt.onAppOpen(this)
        if (!UsageManager.isPro(this)) Ads.init(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The `"foreground"` key defaults to true, so the watcher is registered unless the flag
        // has been stored as false.
        if (Store.b(this, "foreground", true)) registerMessageWatcher()
        ActiveSend.scheduleAll(this)   // 앱 시작 시 예약 발송 알람 재등록
        // 권한 팝업은 초회 안내를 본 뒤에만 띄운다.
        if (Store.b(this, "firstrun_done", false)) ensurePermissions()

        // The button is hidden for pass holders by `renderUsage`, so this handler is reached only
        // in the usage-based state.
        binding.watchAdBtn.setOnClickListener { onWatchAd() }
        binding.menuBtn.setOnClickListener {
            startActivity(Intent(this, MenuActivity::class.java))   // 메뉴 화면
        }

        binding.versionBadge.text = versionLabel()
        // The sync result may arrive off the main thread, so the redraw is posted to the UI
        // thread. It is skipped once the activity is finishing or destroyed, so it never touches
        // views that are gone.
        BillingManager.sync(this) { runOnUiThread { if (!isFinishing && !isDestroyed) { renderUsage(); buildNav() } } }
    }

    // 버전 배지 문구 ("v" + 버전, 버전이 비어 있으면 빈 문자열)
    private fun versionLabel(): String {
        val v = Store.appVersion(this)
        return listOfNotNull(
            if (v.isNotBlank()) "v$v" else null,
        ).joinToString("  ")
    }

    override fun onResume() {
        super.onResume()
        renderUsage(); buildNav()
        // 결제 동기화 — 화면은 현재 상태로 먼저 그리고, 결과 도착 시 갱신
        BillingManager.sync(this) { runOnUiThread { if (!isFinishing && !isDestroyed) { renderUsage(); buildNav() } } }
        if (maybeFirstRun()) return   // 첫 실행(미설정) → 초회 안내 팝업. 완료 전엔 다른 팝업 보류.
        maybeOnboard()                           // 단계별 권한 부여 유도 팝업
        ExpiryAlert.maybeNotify(this)            // 이용권 만료 알림
        if (!Guide.active(this)) ReviewPrompt.maybeAsk(this)   // 리뷰 요청(가이드 중엔 보류)
    }

    /**
     * 초회 가이드/기존 설정 안내 팝업. 미처리 시 true(팝업 노출 중)를 반환해 다른 팝업을 막는다.
     */
    private var firstRunShown = false
    /**
     * `firstrun_done` is written only from a button of this dialog or from the existing-user
     * branch, so an unanswered dialog is offered again after the activity is recreated.
     */
    private fun maybeFirstRun(): Boolean {
        if (Store.b(this, "firstrun_done", false)) return false
        // 사용자 데이터가 이미 있으면 안내 없이 완료 처리.
        val hasPrior = Store.b(this, "onboarded", false)
            || Db.blocklist(this).isNotEmpty() || Db.templates(this).isNotEmpty()
            || listOf("missed", "after_recv", "after_out",
                "failed", "blocked").any { Db.getEvent(this, it).enabled }
        // Any one sign of earlier use skips the dialog: the `onboarded` flag, a non-empty
        // blocklist or template list, or one of the five call events enabled. For example, a
        // single blocklist entry is enough to mark first run done silently.
        if (hasPrior) {
            Store.setB(this, "firstrun_done", true)
            ensurePermissions()   // 권한 요청은 가이드와 별개로 진행
            return false
        }
        // Repeated resumes while the dialog is still up, for example after returning from another
        // screen, must not stack a second copy. They still return true, so the other popups stay
        // held back.
        if (firstRunShown) return true
        firstRunShown = true
        // Not cancelable, so the user must pick a button. Both buttons store `firstrun_done`,
        // which keeps this dialog from appearing again.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.firstrun_title))
            .setMessage(getString(R.string.firstrun_msg))
            .setPositiveButton(getString(R.string.firstrun_new)) { _, _ ->
                Store.setB(this, "firstrun_done", true)
                Store.setB(this, Guide.MODE, true)       // 신규 가이드 = 가이드 모드
                startActivity(Intent(this, GuideActivity::class.java))
            }
            .setNegativeButton(getString(R.string.firstrun_existing)) { _, _ ->
                Store.setB(this, "firstrun_done", true)    // 재표시 방지
                // Permissions are requested only after OK on this hint, so the runtime permission
                // dialog never appears on top of it.
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.firstrun_title))
                    .setMessage(getString(R.string.firstrun_restore_hint))
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> ensurePermissions() }
                    .setCancelable(false).show()
            }
            .setCancelable(false).show()
        return true
    }

    /**
     * 화면이 백그라운드로 갈 때(홈 버튼 등) 자동 백업을 시도한다.
     */
    override fun onStop() {
        // Runs before `super.onStop`. Any exception from the backup is swallowed, so a failed
        // backup never breaks the stop.
        try { AutoBackup.maybeRun(this) } catch (_: Exception) {}
        super.onStop()
    }

    /**
     * 아직 허용되지 않은 특수 권한이 있으면 그 권한이 필요한 이유를 안내하는 팝업을
     * 차례로 띄운다(한 번에 하나씩, 권한마다 1회). '허용'을 누르면 해당 설정 화면으로 이동하고,
     * '다음에'를 누르면 그 권한 안내는 건너뛴다. 모두 한 번씩 본 뒤엔 종료.
     */
    private fun maybeOnboard() {
        if (Store.b(this, "onboarded", false)) return
        // 가이드 진행 중엔 안내 팝업을 띄우지 않음.
        if (Guide.active(this)) return
        // 전화 상태 권한이 허용되기 전엔 보류 (동시에 1개만 표시)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return

        // Each flag is stored before its dialog is shown, so each prompt appears at most once even
        // if the user picks "later". The `return` limits each resume to one dialog. Example:
        // battery optimization is already ignored but overlay is not granted, so the overlay
        // prompt shows now and the notification prompt waits for a later resume.
        if (!Store.b(this, "onb_battery", false) && !isIgnoringBattery()) {
            Store.setB(this, "onb_battery", true)
            onboardDialog(getString(R.string.onb_battery)) { requestIgnoreBattery() }
            return
        }
        if (!Store.b(this, "onb_overlay", false) && !Settings.canDrawOverlays(this)) {
            Store.setB(this, "onb_overlay", true)
            onboardDialog(getString(R.string.onb_overlay)) { openOverlaySettings() }
            return
        }
        if (!Store.b(this, "onb_noti", false) && !isNotiAccessEnabled()) {
            Store.setB(this, "onb_noti", true)
            onboardDialog(getString(R.string.onb_noti)) { openNotiAccess() }
            return
        }
        // Reached only when each of the three prompts has either been shown once or was never
        // needed. After that, no step is rechecked, even if a permission is later revoked.
        Store.setB(this, "onboarded", true)   // 모두 1회 안내 완료
    }

    /**
     * The negative button passes no listener, so it only dismisses the dialog. Non-cancelable
     * means a back press cannot skip the choice.
     */
    private fun onboardDialog(msg: String, onAllow: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.onb_title))
            .setMessage(msg)
            .setPositiveButton(getString(R.string.onb_allow)) { _, _ -> onAllow() }
            .setNegativeButton(getString(R.string.onb_later), null)
            .setCancelable(false)
            .show()
    }

    /**
     * If there is no `PowerManager` or the check throws, the result counts as already ignoring, so
     * no battery prompt is shown.
     */
    private fun isIgnoringBattery(): Boolean = try {
        (getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(packageName) ?: true
    } catch (_: Exception) { true }

    private fun requestIgnoreBattery() {   // 시스템 배터리 최적화 제외 요청
        try {
            // Tries the per-app request dialog first. If no activity handles it, it falls back to
            // the general optimization list, and if that also fails, nothing happens.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName)))
        } catch (_: Exception) {
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /**
     * Reads the secure setting that lists enabled listener components and tests it for the package
     * name as a substring. A missing value or any exception counts as not enabled.
     */
    private fun isNotiAccessEnabled(): Boolean = try {
        Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
            ?.contains(packageName) ?: false
    } catch (_: Exception) { false }

    /**
     * Draws one of two states: pass holder, or remaining days with a progress bar and the ad
     * button.
     */
    private fun renderUsage() {
        if (UsageManager.isPro(this)) {
            // 패스 가입자 — 남은 기간 바/광고 버튼 숨김
            binding.usageText.text = getString(R.string.pass_active)
            binding.usageUntil.text = getString(R.string.pass_unlimited)
            binding.usageBar.visibility = View.GONE
            binding.watchAdBtn.visibility = View.GONE
            return
        }
        // These views are hidden in the pass branch, so they must be shown again here; pass status
        // can change between renders through the billing sync.
        binding.usageBar.visibility = View.VISIBLE
        binding.watchAdBtn.visibility = View.VISIBLE
        val days = UsageManager.remainDays(this)
        // The day count is shown even after expiry. Only the "until" line switches to the expired
        // text.
        binding.usageText.text = getString(R.string.usage_days_remain, days)
        binding.usageUntil.text =
            if (UsageManager.isActive(this))
                getString(R.string.usage_until_short, UsageManager.untilText(this))
            else getString(R.string.usage_expired_short)
        binding.usageBar.max = UsageManager.MAX_REMAIN_DAYS
        // Clamped to the bar's range. For example, -3 days draws as 0, and a count above
        // `MAX_REMAIN_DAYS` draws as a full bar.
        binding.usageBar.progress = days.coerceIn(0, UsageManager.MAX_REMAIN_DAYS)
    }

    /** 콜백 감지 시작 — MMS 감시자 등록. */
    private fun registerMessageWatcher() = try {
        // Registers with the application context rather than the activity. Any failure is ignored,
        // so the home screen still opens.
        MmsWatcher.register(applicationContext)
    } catch (_: Exception) {}

    /**
     * The `section` extra picks which settings page opens. `eventCard` passes the event key itself
     * as the section.
     */
    private fun openSettings(section: String) =
        startActivity(Intent(this, SettingsActivity::class.java).putExtra("section", section))

    private fun openList(section: String) =
        startActivity(Intent(this, ListActivity::class.java).putExtra("section", section))

    /** 분류별 카드형 메뉴 구성. */
    private fun buildNav() {
        val c = binding.featureList
        // Clears the container first, because `buildNav` runs on every resume, after each billing
        // result and after every event-switch toggle; without this, rows would pile up.
        c.removeAllViews()

        // 기능 동작 현황 요약 — 설정 여부를 한눈에
        val enabledEventCount = listOf("missed", "after_recv", "after_out", "failed", "blocked")
            .count { Db.getEvent(this, it).enabled }
        // Read once and used both for the header summary and for the blocklist count pill.
        val blocks = Db.blocklist(this).size
        binding.headerSummary.text = getString(R.string.home_summary, enabledEventCount, blocks)

        // 가이드 진행 중이면 재개 배너
        if (Guide.active(this)) {
            // Same 6dp top margin as `nav` and `eventCard`, so the resume banner lines up with the
            // cards.
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = Ui.dp(this, 6) }
            c.addView(Ui.navRow(this, R.drawable.ic_help,
                getString(R.string.guide_banner, Guide.progressText(this)), null) {
                startActivity(Intent(this, GuideActivity::class.java))
            }, lp)
        }

        // ==== 발신전화 ID·차단 ==== (화면 표시 카드 + 차단 관리)
        sec(c, R.string.navsec_callerid_block)
        nav(c, R.drawable.ic_caller_id, R.string.nav_callerid,
            onOff(Store.b(this, "callerId_show"))) { openSettings("caller_id") }
        nav(c, R.drawable.ic_block, R.string.nav_blocklist, count(blocks)) { openList("blocklist") }

        // ==== 콜백 ====
        sec(c, R.string.navsec_callback)
        eventCard(c, "missed", R.drawable.ic_missed, R.string.nav_missed)
        eventCard(c, "after_recv", R.drawable.ic_after_recv, R.string.nav_after_recv)
        eventCard(c, "after_out", R.drawable.ic_after_out, R.string.nav_after_out)
        eventCard(c, "failed", R.drawable.ic_failed, R.string.nav_failed)
        eventCard(c, "blocked", R.drawable.ic_blocked, R.string.nav_blocked)

        // ==== 문자 ====
        sec(c, R.string.navsec_sms)
        // `sms_reply` gets a card here but is not among the five keys counted in the header
        // summary or checked by `maybeFirstRun`.
        eventCard(c, "sms_reply", R.drawable.ic_sms_reply, R.string.nav_sms_reply)
        nav(c, R.drawable.ic_excludes, R.string.nav_excludes,
            count(Db.excludes(this).size)) { openList("excludes") }

        // ==== 자동전달 ====
        sec(c, R.string.navsec_forward)
        nav(c, R.drawable.ic_fwd_missed, R.string.nav_fwd_missed, fwdPill("missed")) { openSettings("forward_missed") }
        nav(c, R.drawable.ic_fwd_sms, R.string.nav_fwd_sms, fwdPill("sms")) { openSettings("forward_sms") }
        nav(c, R.drawable.ic_fwd_noti, R.string.nav_fwd_noti, fwdPill("noti")) { openSettings("forward_noti") }

        // ==== 단체발송 ====
        sec(c, R.string.navsec_send)
        nav(c, R.drawable.ic_groups, R.string.nav_groups, count(Db.groups(this).size)) { openList("groups") }
        nav(c, R.drawable.ic_group_send, R.string.nav_group_send, null) { groupSend() }
        // Counts only the enabled scheduled sends, not all stored ones.
        nav(c, R.drawable.ic_scheduled, R.string.nav_scheduled,
            count(Db.scheduled(this).count { it.enabled })) { openList("scheduled") }
        nav(c, R.drawable.ic_templates, R.string.nav_templates, count(Db.templates(this).size)) { openList("templates") }

        // ==== 기타 ====
        sec(c, R.string.navsec_etc)
        nav(c, R.drawable.ic_namecard, R.string.nav_namecard, cardPill()) { openSettings("namecard") }
        nav(c, R.drawable.ic_image, R.string.nav_myimages, count(Db.myImages(this).size)) { openList("myimages") }
        nav(c, R.drawable.ic_link, R.string.nav_mylinks, count(Db.myLinks(this).size)) { openList("mylinks") }
        // 바이오 페이지는 패스 게이트를 통과해야 설정 화면으로 이동.
        nav(c, R.drawable.ic_bio, R.string.nav_biopage, onOff(BioPage.ready(this) && UsageManager.isPro(this))) {
            // The pill shows ON only when the page is ready and the user holds a pass. On tap,
            // settings open only if `PassActivity.gate` returns true.
            if (PassActivity.gate(this, getString(R.string.pass_gate_bio))) openSettings("biopage")
        }
        nav(c, R.drawable.ic_map, R.string.nav_storeroute, onOff(StoreRoute.ready(this))) { openSettings("storeroute") }
        nav(c, R.drawable.ic_carrier, R.string.nav_carrier, null) { openSettings("carrier") }
        nav(c, R.drawable.ic_pro, R.string.nav_pass, passPill()) {
            startActivity(Intent(this, PassActivity::class.java))
        }
        nav(c, R.drawable.ic_options, R.string.nav_options, null) { openSettings("options") }
        nav(c, R.drawable.ic_info, R.string.nav_info, null) { openSettings("info") }

        // ==== 권한 현황 ==== (항상 노출)
        sec(c, R.string.navsec_perm)
        // This section is always shown, whatever the current grant state, and each row only
        // launches the matching request or settings screen.
        nav(c, R.drawable.ic_perm_role, R.string.nav_perm_role, null) { requestCallScreeningRole() }
        nav(c, R.drawable.ic_perm_overlay, R.string.nav_perm_overlay, null) { openOverlaySettings() }
        nav(c, R.drawable.ic_perm_noti, R.string.nav_perm_noti, null) { openNotiAccess() }
    }

    // ---- 메뉴 상태칩 헬퍼 ----
    private fun onOff(on: Boolean) = Ui.Pill(getString(if (on) R.string.state_on else R.string.state_off), on)
    private fun passPill() = (UsageManager.isPro(this)).let { pro ->
        Ui.Pill(getString(if (pro) R.string.pass_active else R.string.pass_inactive), pro)
    }
    /**
     * The count pill is highlighted only for n > 0. For example, 0 shows "0" in the off style.
     */
    private fun count(n: Int) = Ui.Pill(n.toString(), n > 0)
    private fun cardPill() = (Namecard.hasSms(this) || Namecard.hasMms(this)).let { on ->
        Ui.Pill(getString(if (on) R.string.namecard_set else R.string.namecard_unset), on)
    }
    private fun fwdPill(kind: String) = onOff(Db.forward(this, kind).enabled)

    /** 콜백 이벤트 카드 — 메시지 본문 한 줄 미리보기 + ON/OFF 스위치 + 탭하면 전체 설정. */
    private fun eventCard(c: LinearLayout, key: String, iconRes: Int, titleRes: Int) {
        // `cfg` is used only for display. The toggle re-reads the event before copying, so it
        // changes only `enabled` on the latest saved config.
        val cfg = Db.getEvent(this, key)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = Ui.dp(this, 6) }
        // Newlines in the body become spaces so the preview fits on one line. After saving, the
        // rebuild is posted instead of run at once, because `removeAllViews` would destroy the row
        // whose switch callback is still running.
        c.addView(Ui.eventRow(this, iconRes, getString(titleRes),
            cfg.body.replace("\n", " "), cfg.enabled,
            { on -> Db.saveEvent(this, key, Db.getEvent(this, key).copy(enabled = on)); c.post { buildNav() } }
        ) { openSettings(key) }, lp)
    }

    /** 섹션 헤더/메뉴 항목 도우미 */
    private fun sec(c: LinearLayout, res: Int) = c.addView(Ui.header(this, getString(res)))
    private fun nav(
        c: LinearLayout, iconRes: Int, titleRes: Int, status: Ui.Pill?, onClick: () -> Unit
    ) {
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = Ui.dp(this, 6) }
        c.addView(Ui.navRow(this, iconRes, getString(titleRes), status, onClick), lp)
    }

    private fun groupSend() {
        val groups = Db.groups(this)
        // With no groups there is nothing to choose, so it shows a toast and stops.
        if (groups.isEmpty()) { Toast.makeText(this, getString(R.string.group_make_first), Toast.LENGTH_SHORT).show(); return }
        // 그룹 선택
        Ui.choiceDialog(this, getString(R.string.group_select),
            groups.map { getString(R.string.group_label_format, it.name, it.members.size) }) { idx ->
            chooseGroupMessage(groups[idx])
        }
    }

    // 그룹 선택 후 메시지 종류: 문자/이미지/저장된 템플릿.
    private fun chooseGroupMessage(g: Group) {
        val tpls = Db.templates(this)
        val fixed = listOf(getString(R.string.group_msg_text), getString(R.string.group_msg_image))
        // The list has two fixed entries followed by the templates. Index 0 is text, 1 is image,
        // and i ≥ 2 maps to `tpls[i - 2]`, so i = 2 is the first template. A template's label
        // falls back from its title to its first 12 body characters to a generic label.
        Ui.choiceDialog(this, getString(R.string.group_send_pick),
            fixed + tpls.map { it.title.ifBlank { it.body.take(12).ifBlank { getString(R.string.ev_message) } } }) { i ->
            when (i) {
                // Starts with an empty body; the text is written in the preview dialog.
                0 -> previewGroupText(g, "")                       // 문자(미리보기)
                1 -> {                                             // 이미지(내 이미지 또는 직접 선택)
                    if (Namecard.hasMms(this)) Toast.makeText(this, getString(R.string.namecard_counts), Toast.LENGTH_SHORT).show()
                    // The first callback goes to the external picker, so the group is kept in
                    // `pendingGroup` for `onActivityResult`. The second receives the images chosen
                    // from saved images directly.
                    MyImages.pickSource(this, {
                        pendingGroup = g
                        pickGroupImages()
                    }) { picked ->
                        val imgs = MyImages.merge(this, emptyList(), picked, Namecard.userImageMax(this, true))
                        // An empty image list is still allowed when an MMS name card exists, since
                        // the card image alone can be sent.
                        if (imgs.isEmpty() && !Namecard.hasMms(this)) {
                            Toast.makeText(this, getString(R.string.img_none), Toast.LENGTH_SHORT).show()
                        } else previewGroupImages(g, "", imgs, "", "top")
                    }
                }
                else -> {                                          // 저장된 템플릿(제목·이미지·글 위치 사용)
                    val t = tpls[i - 2]
                    previewGroupImages(g, t.body, t.imageUris, t.title, t.textPosition)
                }
            }
        }
    }

    /** 그룹 문자 미리보기(문자 명함 포함) 후 발송. */
    private fun previewGroupText(g: Group, body: String) {
        val card = if (Namecard.hasSms(this)) Namecard.smsText(this) else ""
        // The preview hands back a (body, images) pair. Images are ignored here and the message
        // goes out with `imageMode` false.
        Ui.previewDialog(this, body, emptyList(), card) { (b, _) ->
            doGroupSend(g, b, emptyList(), "", "top", imageMode = false)
        }
    }

    private fun previewGroupImages(
        g: Group, body: String, images: List<String>, subject: String, textPosition: String
    ) {
        // In image mode the name card goes in as an image list, and the text card argument stays
        // empty.
        val cardImg = if (Namecard.hasMms(this)) listOf(Namecard.mmsImage(this)) else emptyList()
        Ui.previewDialog(this, body, images, "", cardImg) { (b, imgs) ->
            doGroupSend(g, b, imgs, subject, textPosition, imageMode = true)
        }
    }

    // 그룹 이미지 선택. 결과는 onActivityResult에서 처리.
    private var pendingGroup: Group? = null
    private fun pickGroupImages() {
        try {
            // Asks the picker for up to 5 images. If it cannot open, it tries the fallback intent,
            // then shows a toast.
            startActivityForResult(ImagePick.pickerIntent(5), RC_GROUP_IMG)
        } catch (_: Exception) {
            try { startActivityForResult(ImagePick.fallbackIntent(true), RC_GROUP_IMG) }
            catch (_: Exception) { Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * 그룹 발송(문자 또는 이미지) — 별도 스레드에서 발송하고 결과 건수를 토스트로 알린다.
     * [imageMode]=명시적 이미지 모드(인자로 전달).
     */
    private fun doGroupSend(g: Group, body: String, imageUris: List<String>, subject: String,
                            textPosition: String, imageMode: Boolean) {
        // Returns silently when there is nothing to send: a blank body and no images, unless it is
        // image mode with an MMS name card, where the card image alone is enough.
        if (body.isBlank() && imageUris.isEmpty() && !(imageMode && Namecard.hasMms(this))) return
        if (!UsageManager.isActive(this)) { Toast.makeText(this, getString(R.string.usage_expired), Toast.LENGTH_SHORT).show(); return }
        // The send runs on a plain background thread. Both outcomes come back to the UI thread and
        // show a toast only if the activity is not finishing. A null exception message shows as
        // empty.
        Thread {
            try {
                val n = ActiveSend.sendGroupNow(this, g.id, body, imageUris, subject, textPosition, true, imageMode)
                runOnUiThread {
                    if (!isFinishing) Toast.makeText(this, getString(R.string.group_send_count, n), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (!isFinishing) Toast.makeText(this, getString(R.string.send_error, e.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the group-image request, and only on `RESULT_OK`.
        if (requestCode == RC_GROUP_IMG && resultCode == Activity.RESULT_OK) {
            // The pending group is cleared before use so it cannot be picked up by a later result.
            val g = pendingGroup; pendingGroup = null
            if (g == null || data == null) return
            val picked = ImagePick.urisFrom(data)
            // Capped to the same `Namecard.userImageMax(this, true)` limit as the saved-images
            // path.
            val imgs = ImagePick.accept(this, emptyList(), picked, Namecard.userImageMax(this, true))
            if (imgs.isEmpty() && !Namecard.hasMms(this)) {
                Toast.makeText(this, getString(R.string.img_none), Toast.LENGTH_SHORT).show()
            } else previewGroupImages(g, "", imgs, "", "top")
        }
    }

    private fun onWatchAd() {
        // Initializes ads again here, since `onCreate` only does so when the user was not a pass
        // holder at creation.
        Ads.init(this)
        // The first callback handles the reward and the second handles the ad not being ready.
        // Both move UI work onto the main thread. The reward message shows `d`, the value returned
        // by `extendByAd`.
        Ads.showRewarded(this,
            {
                // 광고 보상으로 기간 연장 후 메인스레드에서 화면 갱신.
                val d = UsageManager.extendByAd(this)
                runOnUiThread {
                    renderUsage()
                    Toast.makeText(this, getString(R.string.ad_rewarded, d), Toast.LENGTH_SHORT).show()
                }
            },
            {
                runOnUiThread { Toast.makeText(this, getString(R.string.ad_loading), Toast.LENGTH_SHORT).show() }
            })
    }

    private fun ensurePermissions() {
        // Only permissions not yet granted stay in the list, so an empty list means no dialog at
        // all.
        val perms = listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ANSWER_PHONE_CALLS
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (perms.isNotEmpty()) ActivityCompat.requestPermissions(this, perms.toTypedArray(), 9)
    }

    /**
     * 통화 스크리닝 역할 요청. 이미 보유했거나 지원하지 않으면 안내 토스트.
     */
    private fun requestCallScreeningRole() {
        try {
            // Any exception here, including getting the role service, ends in the cannot-open
            // toast.
            val rm = getSystemService(Context.ROLE_SERVICE) as RoleManager
            // Launches the request only when the role exists on the device and is not yet held.
            // Otherwise a single toast covers both the held and the unsupported case.
            if (rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
                !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
            ) {
                @Suppress("DEPRECATION")
                startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 3001)
            } else {
                Toast.makeText(this, getString(R.string.role_already_or_unsupported), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show()
        }
    }

    /** 다른 앱 위에 표시 권한 설정으로 이동. */
    private fun openOverlaySettings() {
        try {
            // The package URI opens this app's own overlay page. If that fails, it opens the
            // general list, and if that also fails, it shows a toast.
            startActivity(Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            ))
        } catch (_: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
            } catch (_: Exception) {
                Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 알림 접근 설정 화면으로 이동. */
    private fun openNotiAccess() {
        try {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.cannot_open_settings), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Request code matched in `onActivityResult` to route the picked images back to
         * `pendingGroup`.
         */
        private const val RC_GROUP_IMG = 6001
    }
}
