package kr.torlatix.callback

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 설정 화면 — 이벤트별 자동발송, 자동전달, 발신자 표시, 명함, 바이오페이지, 길안내, 기타 옵션 (section 별 한 화면) */
class SettingsActivity : Activity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(LocaleManager.wrap(newBase)) }

    private lateinit var section: String
    private lateinit var content: LinearLayout

    companion object {
        private const val RC_EV_IMG = 6101
        private const val RC_CARD = 6102
        private const val RC_LOGO = 6103
        private const val RC_PHOTO = 6104
        private val EVENTS = listOf(Db.MISSED, Db.AFTER_RECV, Db.AFTER_OUT, Db.FAILED, Db.BLOCKED, Db.SMS_REPLY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section = intent.getStringExtra("section") ?: "options"
        content = Ui.screen(this, titleFor(), helpFor())
        render()
        Guide.maybeAutoHelp(this, "set_$section", titleFor(), helpFor())
    }

    /** 설정 화면을 떠날 때 자동백업 */
    override fun onPause() {
        try { AutoBackup.maybeRun(this) } catch (_: Exception) { }
        super.onPause()
    }

    private fun s(id: Int) = getString(id)

    private fun titleFor(): String = s(when (section) {
        "missed" -> R.string.nav_missed; "after_recv" -> R.string.nav_after_recv
        "after_out" -> R.string.nav_after_out; "failed" -> R.string.nav_failed
        "blocked" -> R.string.nav_blocked; "sms_reply" -> R.string.nav_sms_reply
        "forward_missed" -> R.string.title_forward_missed; "forward_sms" -> R.string.title_forward_sms
        "forward_noti" -> R.string.title_forward_noti; "caller_id" -> R.string.title_caller_id
        "namecard" -> R.string.title_namecard; "biopage" -> R.string.nav_biopage
        "storeroute" -> R.string.nav_storeroute; "carrier" -> R.string.title_carrier
        "options" -> R.string.title_options; "info" -> R.string.title_info
        else -> R.string.title_settings
    })

    private fun helpFor(): String = s(when {
        section == "sms_reply" -> R.string.help_sms_reply
        section in EVENTS -> R.string.help_event
        section.startsWith("forward_") -> R.string.help_forward
        section == "caller_id" -> R.string.help_caller_id
        section == "namecard" -> R.string.help_namecard
        section == "biopage" -> R.string.help_biopage
        section == "storeroute" -> R.string.help_storeroute
        section == "carrier" -> R.string.help_carrier
        section == "options" -> R.string.help_options
        else -> R.string.help_info
    })

    /** 저장할 때마다 Store 에서 다시 읽어 화면 전체를 새로 그린다. */
    fun render() {
        content.removeAllViews()
        when (section) {
            in EVENTS -> event(section)
            "forward_missed", "forward_sms", "forward_noti" -> forward(section.removePrefix("forward_"))
            "caller_id" -> callerId()
            "namecard" -> namecard()
            "biopage" -> bioPage()
            "storeroute" -> storeRoute()
            "options" -> options()
            "carrier" -> {
                val c = card()
                text(c, s(R.string.carrier_dual), Ui.INK); text(c, s(R.string.carrier_dual_desc), Ui.MUTED)
                text(c, s(R.string.carrier_skt), Ui.INK)
                text(c, s(R.string.carrier_waiting), Ui.INK); text(c, s(R.string.carrier_waiting_desc), Ui.MUTED)
            }
            "info" -> {
                val c = card()
                text(c, s(R.string.info_body), Ui.INK)
                text(c, getString(R.string.info_version, Store.appVersion(this)), Ui.MUTED)
                text(c, ChangeLog.text(this), Ui.MUTED)
            }
        }
    }

    fun eventSave(key: String, cfg: Ref.ObjectRef<EventConfig>) = Db.saveEvent(this, key, cfg.element)

    fun forwardSave(kind: String, c: Ref.ObjectRef<ForwardConfig>) = Db.saveForward(this, kind, c.element)

    fun forwardSetPhones(c: Ref.ObjectRef<ForwardConfig>, kind: String, phones: List<String>) {
        c.element = c.element.copy(targetPhones = phones)
        forwardSave(kind, c); render()
    }

    // region 화면 조각
    private fun card(): LinearLayout = Ui.card(this).also { Ui.add(content, it) }
    private fun head(id: Int) = Ui.add(content, Ui.header(this, s(id)), 16)
    private fun text(parent: LinearLayout, t: String, color: Int) = parent.addView(TextView(this).apply {
        text = t; setTextColor(color); textSize = 13.5f
        setPadding(0, Ui.dp(this@SettingsActivity, 8), 0, Ui.dp(this@SettingsActivity, 8))
    })
    private fun note(id: Int) = text(content, s(id), Ui.MUTED)
    private fun onOff(on: Boolean) = s(if (on) R.string.state_on else R.string.state_off)
    private fun secs(n: Long) = getString(R.string.ev_seconds_format, n.toInt())

    /** Store 불리언 하나를 켜고 끄는 스위치 행 */
    private fun storeSwitch(c: LinearLayout, t: Int, d: String, key: String, def: Boolean) =
        c.addView(Ui.switchRow(this, s(t), d, Store.b(this, key, def)) { Store.setB(this, key, it) })

    /** 한 줄 입력 → 저장 → 다시 그리기 */
    private fun editRow(c: LinearLayout, label: String, cur: String, multi: Boolean = false, onOk: (String) -> Unit) =
        c.addView(Ui.valueRow(this, label, cur) {
            Ui.editDialog(this, label, cur, multi) { v -> onOk(v.trim()); render() }
        })

    /** 사진 선택기 — 실패하면 SAF 폴백 */
    private fun pick(rc: Int, max: Int) {
        try { startActivityForResult(ImagePick.pickerIntent(max), rc) } catch (e: Exception) {
            try { startActivityForResult(ImagePick.fallbackIntent(max > 1), rc) }
            catch (e2: Exception) { Ui.toast(this, s(R.string.cannot_open_settings)) }
        }
    }

    private fun genId() = "id" + System.currentTimeMillis().toString(36) + (0..999).random()

    private fun addMyLink(label: String, url: String) {
        Db.setMyLinks(this, Db.myLinks(this) + MyLink(genId(), label, url))
        Ui.toast(this, s(R.string.sr_added_mylink))
    }
    // endregion

    // region 이벤트 자동발송
    private fun event(key: String) {
        val cfg = Ref.ObjectRef<EventConfig>().apply { element = Db.getEvent(this@SettingsActivity, key) }
        val e = cfg.element
        fun set(f: (EventConfig) -> EventConfig) { cfg.element = f(cfg.element); eventSave(key, cfg); render() }
        val isImg = e.sendMethod == "image"
        var c = card()
        c.addView(Ui.switchRow(this, s(R.string.ev_auto_send), s(R.string.ev_auto_send_desc), e.enabled, EditEventEnabled(cfg, this, key)))
        c.addView(Ui.valueRow(this, s(R.string.ev_mms_title), e.title) {
            Ui.editDialog(this, s(R.string.ev_mms_title), e.title, false, EditEventTitle(cfg, this, key))
        })
        c.addView(Ui.valueRow(this, s(R.string.ev_message), Ui.msgInfo(this, e.body, isImg && e.imageUris.isNotEmpty())) {
            // 부착 카드는 회색 카드로 미리보기에만 그린다 (문자면 명함 문구, 사진이면 명함 이미지).
            val cardText = if (e.attachCard && !isImg && Namecard.hasSms(this)) Namecard.smsText(this) else ""
            val cardImgs = if (e.attachCard && isImg && Namecard.hasMms(this)) listOf(Namecard.mmsImage(this)) else emptyList()
            Ui.previewDialog(this, e.body, e.imageUris, cardText, cardImgs) { (b, imgs) -> set { it.copy(body = b, imageUris = imgs) } }
        })
        c.addView(Ui.valueRow(this, s(R.string.ev_send_method), s(if (isImg) R.string.ev_method_image else R.string.ev_method_text)) {
            Ui.choiceDialog(this, s(R.string.ev_send_method), listOf(s(R.string.ev_method_text), s(R.string.ev_method_image))) { i ->
                EditEventSendMethod(cfg, this, key)(if (i == 1) "image" else "text")
            }
        })
        if (isImg) {
            val max = Namecard.userImageMax(this, e.attachCard)
            c.addView(Ui.valueRow(this, s(R.string.img_attach_title), getString(R.string.img_count_max, e.imageUris.size, max)) {
                MyImages.pickSource(this, onGallery = { pick(RC_EV_IMG, max) },
                    onLibrary = { l -> set { it.copy(imageUris = MyImages.merge(this, it.imageUris, l, max)) } })
            })
            if (e.imageUris.isNotEmpty()) {
                c.addView(Ui.imageEditor(this, e.imageUris, { l -> set { it.copy(imageUris = l) } }, {}, false))
                c.addView(Ui.valueRow(this, s(R.string.text_position), s(if (e.textPosition == "bottom") R.string.text_pos_bottom else R.string.text_pos_top)) {
                    Ui.choiceDialog(this, s(R.string.text_position), listOf(s(R.string.text_pos_top), s(R.string.text_pos_bottom)), EditEventTextPosition(cfg, this, key))
                })
            }
        }
        c.addView(Ui.switchRow(this, s(R.string.attach_card), "", e.attachCard) { on -> set { it.copy(attachCard = on) } })
        c.addView(Ui.switchRow(this, s(R.string.ev_confirm_before), s(R.string.ev_confirm_before_desc), e.confirmBefore, EditEventConfirmBefore(cfg, this, key)))
        // 이 초는 after_out 의 연결 통화 판정 기준으로만 쓰인다.
        if (key == Db.AFTER_OUT) c.addView(Ui.valueRow(this, s(R.string.ev_confirm_seconds), secs(e.confirmSeconds.toLong())) {
            Ui.numberDialog(this, s(R.string.ev_confirm_seconds), e.confirmSeconds, EditEventConfirmSeconds(cfg, this, key))
        })
        c.addView(Ui.switchRow(this, s(R.string.ev_notify_after), "", e.notifyAfter, EditEventNotifyAfter(cfg, this, key)))

        head(R.string.ev_send_conditions)
        c = card()
        val dedup = when {
            e.dedupSecs() <= 0 -> s(R.string.dur_off)
            e.dedupSeconds > 0 -> secs(e.dedupSeconds)
            else -> getString(R.string.ev_hours_format, e.dedupHours)
        }
        c.addView(Ui.valueRow(this, s(R.string.ev_dedup), dedup) {
            val units = listOf(R.string.dur_off, R.string.dur_sec, R.string.dur_min, R.string.dur_hours, R.string.dur_days)
            val mult = listOf(0L, 1L, 60L, 3600L, 86400L)
            Ui.choiceDialog(this, s(R.string.ev_dedup), units.map { s(it) }) { i ->
                if (i == 0) EditEventDedupSeconds(cfg, this, key)(0L)
                else Ui.numberDialog(this, s(units[i]), 1) { n -> EditEventDedupSeconds(cfg, this, key)(n.coerceAtLeast(0) * mult[i]) }
            }
        })
        c.addView(Ui.valueRow(this, s(R.string.ev_ban_days), Ui.daysText(this, e.banDays)) {
            Ui.daysDialog(this, e.banDays, EditEventBanDays(cfg, this, key))
        })
        c.addView(Ui.valueRow(this, s(R.string.ev_ban_start), e.banStart.ifBlank { s(R.string.none) }) {
            Ui.timeDialog(this, e.banStart, EditEventBanStart(cfg, this, key))
        })
        c.addView(Ui.valueRow(this, s(R.string.ev_ban_end), e.banEnd.ifBlank { s(R.string.none) }) {
            Ui.timeDialog(this, e.banEnd, EditEventBanEnd(cfg, this, key))
        })

        if (key == Db.SMS_REPLY) {
            head(R.string.sr_conditions)
            c = card()
            c.addView(Ui.valueRow(this, s(R.string.sr_keywords), e.keywords.joinToString(", ").ifBlank { s(R.string.none) }) {
                Ui.editDialog(this, s(R.string.sr_keywords_dialog), e.keywords.joinToString(", "), false) { v ->
                    EditEventKeywords(cfg, this, key)(v.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() })
                }
            })
            c.addView(Ui.switchRow(this, s(R.string.sr_reject_register), s(R.string.sr_reject_register_desc), e.rejectKeyword) { on ->
                set { it.copy(rejectKeyword = on) }
            })
        }

        // 시간대별 메시지 변형 — 겹치는 시간대는 저장하지 않는다.
        head(R.string.variants_title)
        c = card()
        fun put(idx: Int, v: MsgVariant) {
            val l = cfg.element.variants
            if (Variants.conflicts(l, v, idx)) { Ui.toast(this, s(R.string.variant_overlap)); return }
            set { it.copy(variants = if (idx < 0) l + v else l.mapIndexed { i, o -> if (i == idx) v else o }) }
        }
        if (e.variants.isEmpty()) text(c, s(R.string.variant_none), Ui.MUTED)
        e.variants.forEachIndexed { idx, v ->
            // 요일이 없는 변형은 매일 쓰인다 (Variants).
            val days = if (v.days.isEmpty()) s(R.string.everyday) else Ui.daysText(this, v.days)
            c.addView(Ui.valueRow(this, "$days ${v.start}~${v.end}", v.body.replace("\n", " ").take(18)) {
                val items = listOf("${s(R.string.variant_days)} · $days", "${s(R.string.variant_start)} · ${v.start}",
                    "${s(R.string.variant_end)} · ${v.end}", s(R.string.ev_message), s(R.string.delete))
                Ui.choiceDialog(this, s(R.string.variants_title), items) { w ->
                    when (w) {
                        0 -> Ui.daysDialog(this, v.days) { put(idx, v.copy(days = it)) }
                        1 -> Ui.timeDialog(this, v.start) { put(idx, v.copy(start = it)) }
                        2 -> Ui.timeDialog(this, v.end) { put(idx, v.copy(end = it)) }
                        3 -> Ui.editDialog(this, s(R.string.ev_message), v.body, true) { put(idx, v.copy(body = it)) }
                        else -> set { it.copy(variants = it.variants.filterIndexed { i, _ -> i != idx }) }
                    }
                }
            })
        }
        c.addView(Ui.valueRow(this, s(R.string.variant_add), "") {
            Ui.daysDialog(this, emptyList()) { d ->
                Ui.timeDialog(this, "09:00") { st ->
                    Ui.timeDialog(this, "18:00") { en ->
                        Ui.editDialog(this, s(R.string.ev_message), e.body, true) { b -> put(-1, MsgVariant(d, st, en, b)) }
                    }
                }
            }
        })

        // 시험 발송 — 지금 설정 그대로 (명함/링크/맺음말 포함) 한 번 보낸다.
        c = card()
        c.addView(Ui.valueRow(this, s(R.string.test_send), "") {
            Ui.phoneDialog(this, s(R.string.test_send_num), "") { to ->
                if (to.isBlank()) return@phoneDialog
                val ev = cfg.element
                val body = Namecard.bodyWith(this, ev.body, ev.attachCard)
                val imgs = Namecard.imagesWith(this, ev.imageUris, ev.attachCard)
                Thread {
                    val ok = if (ev.sendMethod == "image" && imgs.isNotEmpty())
                        Sender.mms(this, to, body, imgs, subject = ev.title, textPosition = ev.textPosition)
                    else Sender.sendText(this, to, body)
                    runOnUiThread { Ui.toast(this, s(if (ok) R.string.test_sent else R.string.test_fail)) }
                }.start()
            }
        })
    }
    // endregion

    // region 자동전달
    private fun forward(kind: String) {
        val c = Ref.ObjectRef<ForwardConfig>().apply { element = Db.forward(this@SettingsActivity, kind) }
        val f = c.element
        note(R.string.fwd_note)
        val k = card()
        k.addView(Ui.switchRow(this, s(R.string.fwd_enable), s(R.string.fwd_enable_desc), f.enabled, EditForwardEnabled(c, this, kind)))
        f.targetPhones.forEachIndexed { idx, p ->
            k.addView(Ui.valueRow(this, getString(R.string.fwd_target_n, idx + 1), p) {
                Ui.choiceDialog(this, p, listOf(s(R.string.fwd_phone_edit), s(R.string.delete)), ForwardPhoneChoice(this, p, c, idx, kind))
            })
        }
        if (f.targetPhones.isEmpty()) text(k, s(R.string.fwd_no_phone), Ui.MUTED)
        if (f.targetPhones.size < 5) k.addView(Ui.valueRow(this, s(R.string.fwd_add_phone), "") {
            Ui.phoneDialog(this, s(R.string.fwd_target_phone), "", AddForwardPhone(c, this, kind))
        }) else text(k, getString(R.string.fwd_max_phones, 5), Ui.MUTED)
        k.addView(Ui.valueRow(this, s(R.string.fwd_delay), secs(f.noAnswerSec.toLong())) {
            Ui.numberDialog(this, s(R.string.fwd_delay), f.noAnswerSec, EditForwardNoAnswerSec(c, this, kind))
        })
        k.addView(Ui.switchRow(this, s(R.string.fwd_ring_all), s(R.string.fwd_ring_all_desc), f.ringAll, EditForwardRingAll(c, this, kind)))
        k.addView(Ui.valueRow(this, s(R.string.fwd_fail_mode), s(if (f.failTransferMode == "next") R.string.fwd_fail_next else R.string.fwd_fail_stop)) {
            Ui.choiceDialog(this, s(R.string.fwd_fail_mode), listOf(s(R.string.fwd_fail_stop), s(R.string.fwd_fail_next))) { i ->
                EditForwardFailTransferMode(c, this, kind)(if (i == 1) "next" else "")
            }
        })
        k.addView(Ui.switchRow(this, s(R.string.fwd_notify_result), s(R.string.fwd_notify_result_desc), f.sendBusyMsg, EditForwardSendBusyMsg(c, this, kind)))
    }
    // endregion

    private fun callerId() {
        val c = card()
        storeSwitch(c, R.string.cid_show, s(R.string.cid_show_desc), "callerId_show", false)
        storeSwitch(c, R.string.cid_only_blocked, "", "callerId_onlyBlocked", false)
        storeSwitch(c, R.string.cid_vibrate, "", "callerId_vibrate", false)
        note(R.string.cid_note)
    }

    private fun namecard() {
        note(R.string.namecard_intro)
        head(R.string.namecard_sms_section)
        var c = card()
        editRow(c, s(R.string.namecard_sms_text), Namecard.smsText(this), true) { Namecard.setSmsText(this, it) }
        note(R.string.namecard_sms_hint)
        head(R.string.namecard_mms_section)
        c = card()
        if (Namecard.hasMms(this)) c.addView(Ui.thumbView(this, Namecard.mmsImage(this), 96))
        c.addView(Ui.valueRow(this, s(R.string.namecard_mms_image), s(if (Namecard.hasMms(this)) R.string.namecard_set else R.string.namecard_unset)) { pick(RC_CARD, 1) })
        if (Namecard.hasMms(this)) c.addView(Ui.valueRow(this, s(R.string.namecard_remove), "") { Namecard.setMmsImage(this, ""); render() })
        note(R.string.namecard_mms_hint)
        if (!Namecard.hasSms(this) && !Namecard.hasMms(this)) note(R.string.namecard_empty_hint)
    }

    private fun options() {
        val c = card()
        storeSwitch(c, R.string.opt_foreground, s(R.string.opt_foreground_desc), "foreground", true)
        storeSwitch(c, R.string.opt_long_mms, s(R.string.opt_long_mms_desc), "longToMms", false)
        c.addView(Ui.switchRow(this, s(R.string.opt_mylinks_attach), s(R.string.opt_mylinks_attach_desc), MyLinks.attachEnabled(this)) {
            MyLinks.setAttachEnabled(this, it)
        })
        c.addView(Ui.valueRow(this, s(R.string.opt_footer), Namecard.footer(this).ifBlank { s(R.string.none) }) {
            Ui.editDialog(this, s(R.string.opt_footer_dialog), Namecard.footer(this), true) { v -> Store.setS(this, "msg_footer", v.trim()); render() }
        })
        val delay = Store.i(this, "sendDelaySec", 3)
        c.addView(Ui.valueRow(this, s(R.string.send_delay), secs(delay.toLong())) {
            Ui.numberDialog(this, s(R.string.send_delay_desc), delay) { n -> Store.setI(this, "sendDelaySec", n.coerceIn(0, 60)); render() }
        })
        storeSwitch(c, R.string.opt_expiry_alert, s(R.string.opt_expiry_alert_desc), "expiry_alert", true)
        // MMS 진단 — 명함 이미지(없으면 나의 이미지 첫 장)로 실제 MMS 한 통을 보내 결과를 보여준다.
        c.addView(Ui.valueRow(this, s(R.string.mms_diag_title), "") {
            Ui.phoneDialog(this, s(R.string.mms_diag_title), "") { to ->
                val imgs = (listOf(Namecard.mmsImage(this)) + Db.myImages(this).map { it.uri }).filter { it.isNotBlank() }.take(1)
                Ui.toast(this, s(R.string.mms_diag_sending))
                Sender.mmsDiagnosticAsync(this, to.trim(), s(R.string.mms_diag_title), imgs) { t ->
                    runOnUiThread { Ui.alert(this, s(R.string.mms_diag_title), t) }
                }
            }
        })
    }

    // region 바이오페이지
    private fun bioPage() {
        note(R.string.bp_intro)
        fun bp(c: LinearLayout, label: String, key: String) =
            editRow(c, label, Store.s(this, key).trim()) { BioPage.set(this, key, it) }
        head(R.string.bp_sec_basic)
        var c = card()
        editRow(c, s(R.string.bp_name), StoreRoute.name(this)) { StoreRoute.setName(this, it) }
        bp(c, s(R.string.bp_bio), "bp_bio")
        editRow(c, s(R.string.bp_tel), StoreRoute.tel(this)) { StoreRoute.setTel(this, it) }
        head(R.string.bp_sec_sns)
        c = card()
        for (n in 1..2) {
            val t = s(if (n == 1) R.string.bp_sns1 else R.string.bp_sns2)
            bp(c, "$t · ${s(R.string.bp_sns_label)}", "bp_sns${n}_label")
            bp(c, "$t · ${s(R.string.bp_sns_url)}", "bp_sns${n}_url")
        }
        head(R.string.bp_sec_youtube)
        c = card()
        editRow(c, s(R.string.bp_youtube), BioPage.youtube(this)) {
            if (it.isNotEmpty() && BioPage.youtubeId(it) == null) Ui.toast(this, s(R.string.bp_youtube_bad))
            else BioPage.set(this, "bp_youtube", it)
        }
        head(R.string.bp_sec_chat)
        c = card()
        bp(c, s(R.string.bp_naver_talk), "bp_naver_talk")
        bp(c, s(R.string.bp_kakao_ch), "bp_kakao_ch")
        bp(c, s(R.string.bp_kakao_open), "bp_kakao_open")
        head(R.string.bp_sec_shop)
        bp(card(), s(R.string.bp_shop), "bp_shop")
        head(R.string.bp_sec_directions)
        note(R.string.bp_directions_note)

        head(R.string.bp_sec_design)
        c = card()
        // 디자인 이름 → bp_tp_<이름> / bp_bg_<이름> 문자열 ("" 은 기본)
        fun label(prefix: String, v: String): String {
            val id = if (v.isEmpty()) 0 else resources.getIdentifier(prefix + v, "string", packageName)
            return if (id == 0) s(R.string.bp_design_default) else s(id)
        }
        fun choose(labelId: Int, key: String, values: List<String>, prefix: String) =
            c.addView(Ui.valueRow(this, s(labelId), label(prefix, Store.s(this, key).trim())) {
                Ui.choiceDialog(this, s(labelId), values.map { label(prefix, it) }) { i -> BioPage.set(this, key, values[i]); render() }
            })
        choose(R.string.bp_design_tp, "bp_tp", BioPage.TEMPLATES, "bp_tp_")
        choose(R.string.bp_design_bg, "bp_bg", BioPage.BACKGROUNDS, "bp_bg_")
        c.addView(Ui.switchRow(this, s(R.string.bp_design_fav), s(R.string.bp_design_fav_desc), BioPage.favLogo(this)) {
            Store.setB(this, "bp_fav", it); render()
        })
        // 로고/사진 올리기는 패스 전용
        for ((labelId, kind) in listOf(R.string.bp_design_logo to "logo", R.string.bp_design_photo to "photo")) {
            val key = "bp_${kind}_id"
            val has = Store.s(this, key).isNotBlank()
            val upload = { if (PassActivity.gate(this, s(R.string.pass_gate_upload))) pick(if (kind == "logo") RC_LOGO else RC_PHOTO, 1) }
            c.addView(Ui.valueRow(this, s(labelId), s(if (has) R.string.bp_img_change else R.string.bp_img_set)) {
                if (!has) upload() else Ui.choiceDialog(this, s(labelId), listOf(s(R.string.bp_img_change), s(R.string.bp_img_remove))) { i ->
                    if (i == 0) upload() else { BioPage.set(this, key, ""); render() }
                }
            })
        }
        bp(c, s(R.string.bp_foot), "bp_foot")
        note(R.string.bp_design_note)

        c = card()
        val url = BioPage.buildUrl(this)
        if (url == null) text(c, s(R.string.bp_need_info), Ui.MUTED) else {
            c.addView(Ui.valueRow(this, s(R.string.bp_link), url) { copy(url) })
            c.addView(Ui.valueRow(this, s(R.string.bp_add_mylink), "") { addMyLink(s(R.string.bp_mylink_label), url) })
        }
        note(R.string.bp_usage_note)
    }
    // endregion

    private fun copy(url: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("url", url))
        Ui.toast(this, s(R.string.sr_copied))
    }

    // region 길안내 링크
    private fun storeRoute() {
        note(R.string.sr_intro)
        val c = card()
        editRow(c, s(R.string.sr_name), StoreRoute.name(this)) { StoreRoute.setName(this, it) }
        editRow(c, s(R.string.sr_addr), StoreRoute.addr(this)) {
            StoreRoute.setAddr(this, it)
            if (it.isNotEmpty()) geocode()
        }
        c.addView(Ui.valueRow(this, s(R.string.sr_coord), StoreRoute.coord(this).ifBlank { s(R.string.sr_coord_hint) }) {
            Ui.editDialog(this, s(R.string.sr_coord_manual), StoreRoute.coord(this), false) { v ->
                val p = StoreRoute.parseCoord(v)
                if (v.isBlank()) StoreRoute.setCoord(this, "")
                else if (p == null) Ui.toast(this, s(R.string.sr_coord_bad))
                else StoreRoute.setCoord(this, StoreRoute.formatCoord(p.first, p.second))
                render()
            }
        })
        note(R.string.sr_coord_help)
        editRow(c, s(R.string.sr_tel), StoreRoute.tel(this)) { StoreRoute.setTel(this, it) }
        c.addView(Ui.switchRow(this, s(R.string.sr_global), s(R.string.sr_global_desc), StoreRoute.globalMode(this)) {
            StoreRoute.setGlobalMode(this, it)
        })

        val k = card()
        val url = StoreRoute.buildUrl(this)
        if (url == null) text(k, s(R.string.sr_need_addr), Ui.MUTED) else {
            val short = StoreRoute.cachedShortUrl(this, url)
            // 단축링크가 아직 없으면 받아 온 뒤 다시 그린다 (실패면 긴 링크 그대로).
            if (short == null) StoreRoute.shortenAsync(this, url) { r -> if (r != null) runOnUiThread { render() } }
            val link = short ?: url
            k.addView(Ui.valueRow(this, s(R.string.sr_link), link) {
                Ui.choiceDialog(this, s(R.string.sr_link), listOf(s(R.string.sr_copy), s(R.string.sr_open), s(R.string.sr_add_mylink))) { i ->
                    when (i) {
                        0 -> copy(link)
                        1 -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: Exception) { }
                        else -> addMyLink(s(R.string.sr_mylink_label), link)
                    }
                }
            })
        }
        note(R.string.sr_usage_note)
    }

    private fun geocode() {
        Ui.toast(this, s(R.string.sr_geocoding))
        StoreRoute.geocodeAsync(this, StoreRoute.addr(this)) { p ->
            runOnUiThread {
                if (p != null) {
                    StoreRoute.setCoord(this, StoreRoute.formatCoord(p.first, p.second))
                    Ui.toast(this, s(R.string.sr_geocode_ok))
                } else Ui.toast(this, s(if (StoreRoute.globalMode(this)) R.string.sr_geocode_fail_global else R.string.sr_geocode_fail))
                render()
            }
        }
    }
    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        val uris = ImagePick.urisFrom(data)
        when (requestCode) {
            RC_CARD -> ImagePick.accept(this, emptyList(), uris, 1).firstOrNull()?.let { Namecard.setMmsImage(this, it) }
            RC_EV_IMG -> {
                val e = Db.getEvent(this, section)
                Db.saveEvent(this, section, e.copy(imageUris = ImagePick.accept(this, e.imageUris, uris, Namecard.userImageMax(this, e.attachCard))))
            }
            RC_LOGO, RC_PHOTO -> {
                val kind = if (requestCode == RC_LOGO) "logo" else "photo"
                val u = uris.firstOrNull() ?: return
                Ui.toast(this, s(R.string.bp_uploading))
                Thread {
                    val id = BimgUpload.upload(this, u, kind)
                    runOnUiThread {
                        if (id == null) Ui.toast(this, s(R.string.bp_upload_fail)) else BioPage.set(this, "bp_${kind}_id", id)
                        render()
                    }
                }.start()
            }
        }
        render()
    }
}
