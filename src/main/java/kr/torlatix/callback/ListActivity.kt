/*
 * Shows one stored list chosen by the "section" intent extra (groups, excludes, templates, my
 * links, blocklist, scheduled sends or my images) and lets the user add, edit and delete its
 * entries through dialogs. Edits here read the whole list from Db, write back a changed copy and
 * then call render, which clears the content view and rebuilds every row from Db, so the screen
 * keeps no copy of its own. Steps that leave the activity, the photo picker and the contacts
 * permission request, park their target in the pending fields or contactsCb, and onActivityResult
 * or onRequestPermissionsResult takes it up and clears it. Scheduled-send changes are saved first
 * and then followed by ActiveSend.scheduleAll, so alarms are computed from the saved list. The two
 * top-level functions rebuild the image-set editor and the contact checklist in place.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 그룹/예약/차단/제외/빠른문구/내이미지/내 링크 — 각 섹션을 같은 화면 형식으로 보여주는 목록+편집 화면 */
class ListActivity : Activity() {
    /**
     * The base context is replaced by the result of LocaleManager.wrap before the activity uses
     * it, so the getString calls below resolve through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(LocaleManager.wrap(newBase)) }

    /**
     * Section key from the intent. It selects the title, help text, rows, add flow and empty
     * check, and it falls back to "blocklist" when the extra is absent.
     */
    private lateinit var section: String
    /**
     * Container returned by Ui.screen. render empties and refills it after every change.
     */
    private lateinit var content: LinearLayout
    /**
     * Id of the template waiting for gallery photos. It is set before the multi-image picker
     * starts and consumed in onActivityResult.
     */
    private var pendingTplId: String? = null
    /**
     * Id of the schedule waiting for gallery photos, handled in the same way as pendingTplId.
     */
    private var pendingSchId: String? = null
    /**
     * With RC_IMG_MYIMG this holds the id of the image whose photo is being replaced, or null when
     * a new image is being registered.
     */
    private var pendingImgId: String? = null
    /**
     * Nickname typed for a new image, kept until the picked photo comes back. It is null on the
     * replace path.
     */
    private var pendingImgLabel: String? = null
    /**
     * Callback waiting for the READ_CONTACTS permission result. It is cleared as soon as that
     * result arrives.
     */
    private var contactsCb: ((List<String>) -> Unit)? = null

    companion object {
        /**
         * These request codes tell apart the permission request and the three picker launches when
         * their results come back.
         */
        private const val RC_CONTACTS = 5001
        private const val RC_IMG_TPL = 5002
        private const val RC_IMG_SCH = 5003
        private const val RC_IMG_MYIMG = 5004
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section = intent.getStringExtra("section") ?: "blocklist"
        // content must exist before render runs. It is built here from the section's title and
        // help text.
        content = Ui.screen(this, titleFor(section), helpForList(section))
        render()
        // 이 섹션의 도움말을 자동으로 안내한다.
        Guide.maybeAutoHelp(this, "list_$section", titleFor(section), helpForList(section))
    }

    /** 이 목록을 떠날 때 자동백업 */
    override fun onPause() {
        // A failing backup is swallowed so leaving the screen still completes. super.onPause runs
        // either way.
        try { AutoBackup.maybeRun(this) } catch (_: Exception) { }
        super.onPause()
    }

    /**
     * Unknown section keys fall back to the general info help text.
     */
    private fun helpForList(s: String): String = getString(when (s) {
        "groups" -> R.string.help_groups
        "excludes" -> R.string.help_excludes
        "templates" -> R.string.help_templates
        "mylinks" -> R.string.help_mylinks
        "blocklist" -> R.string.help_blocklist
        "scheduled" -> R.string.help_scheduled
        "myimages" -> R.string.help_myimages
        else -> R.string.help_info
    })

    /**
     * Unknown keys get the default list title.
     */
    private fun titleFor(s: String): String = when (s) {
        "groups" -> getString(R.string.list_groups)
        "excludes" -> getString(R.string.list_excludes)
        "templates" -> getString(R.string.list_templates)
        "mylinks" -> getString(R.string.list_mylinks)
        "blocklist" -> getString(R.string.list_blocklist)
        "scheduled" -> getString(R.string.list_scheduled)
        "myimages" -> getString(R.string.list_myimages)
        else -> getString(R.string.list_default)
    }

    /**
     * Rebuilds the whole screen from Db. It clears content, adds the add button (plus the preset
     * browser for templates), then one row per stored entry, then the empty notice when listEmpty
     * is true. Each row's click handler captures the entry object, or its index, as it was at this
     * build.
     */
    internal fun render() {
        content.removeAllViews()
        // 추가 버튼은 항상 맨 위
        Ui.add(content, actionBtn(getString(R.string.list_add)) { onAdd() })
        // 기본 문구 모음에서 골라 넣기
        if (section == "templates") {
            // The preset browser button appears only for templates, above the rows, and hands
            // Presets.browse a RenderAgain bound to this activity.
            Ui.add(content, actionBtn(getString(R.string.preset_browse)) {
                Presets.browse(this, RenderAgain(this))
            })
        }
        // Exclude and blocklist rows pass their list position to delete, because those entries are
        // removed by index. The other sections open an editor for the captured entry.
        when (section) {
            "groups" -> Db.groups(this).forEach { g ->
                row(g.name, getString(R.string.people_count, g.members.size)) { manageGroup(g) }
            }
            "excludes" -> Db.excludes(this).forEachIndexed { i, e ->
                row(e.value, e.label) { delete(section, i) }
            }
            "templates" -> Db.templates(this).forEach { t ->
                row(t.title, t.body.take(18)) { editTemplate(t) }
            }
            "mylinks" -> Db.myLinks(this).forEach { l -> row(l.label, l.url) { editMyLink(l) } }
            "blocklist" -> Db.blocklist(this).forEachIndexed { i, e ->
                row(e.phone, e.label.ifBlank { getString(if (e.autoReject) R.string.bl_auto_reject else R.string.bl_block) }) { delete(section, i) }
            }
            "scheduled" -> Db.scheduled(this).forEach { s ->
                row(s.title, "${recurText(s.recurrence)} ${s.time} · ${targetSummary(s)}${if (s.enabled) "" else " ${getString(R.string.paused_suffix)}"}") { editScheduled(s) }
            }
            "myimages" -> Db.myImages(this).forEach { imageRow(it) }
        }
        // listEmpty reads Db a second time. An unknown section counts as empty, so that screen
        // shows only the add button and the notice.
        if (listEmpty()) {
            Ui.add(content, TextView(this).apply {
                // 나의이미지는 별도 안내
                text = getString(if (section == "myimages") R.string.myimage_empty else R.string.list_empty)
                setTextColor(Ui.MUTED); textSize = 13f
                setPadding(Ui.dp(this@ListActivity, 8), Ui.dp(this@ListActivity, 16), 0, 0)
            })
        }
    }

    /**
     * The keys here must match render's when. A key missing here reports empty.
     */
    private fun listEmpty(): Boolean = when (section) {
        "groups" -> Db.groups(this).isEmpty()
        "excludes" -> Db.excludes(this).isEmpty()
        "templates" -> Db.templates(this).isEmpty()
        "mylinks" -> Db.myLinks(this).isEmpty()
        "blocklist" -> Db.blocklist(this).isEmpty()
        "scheduled" -> Db.scheduled(this).isEmpty()
        "myimages" -> Db.myImages(this).isEmpty()
        else -> true
    }

    /** 강조된 + 버튼 */
    private fun actionBtn(text: String, onClick: () -> Unit): TextView = TextView(this).apply {
        this.text = text
        setTextColor(Ui.TEAL); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setPadding(0, Ui.dp(this@ListActivity, 13), 0, Ui.dp(this@ListActivity, 13))
        background = GradientDrawable().apply {
            cornerRadius = Ui.dp(this@ListActivity, 8).toFloat()
            setStroke(2, Ui.TEAL)
            setColor(Color.WHITE)
        }
        // The plus icon sits at the start edge and is tinted with the same teal as the text and
        // border.
        setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
        compoundDrawablePadding = Ui.dp(this@ListActivity, 6)
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(Ui.TEAL))
        setOnClickListener { onClick() }
    }

    /**
     * Builds one tappable card with a title, an optional muted subtitle (left out when blank) and
     * a trailing chevron. The text column has width 0 and weight 1, so it takes the remaining
     * space and the chevron stays at the end.
     */
    private fun row(title: String, sub: String, onClick: () -> Unit) {
        val c = Ui.card(this)
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@ListActivity, 12), 0, Ui.dp(this@ListActivity, 12))
            setOnClickListener { onClick() }
        }
        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        left.addView(TextView(this).apply { text = title; setTextColor(Ui.INK); textSize = 15.5f })
        if (sub.isNotBlank()) left.addView(TextView(this).apply { text = sub; setTextColor(Ui.MUTED); textSize = 12.5f })
        r.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(Ui.iconView(this, R.drawable.ic_chevron_right, Ui.HINT, 18))
        c.addView(r)
        Ui.add(content, c)
    }

    /**
     * Only blocklist and excludes are handled. For any other section, confirming just re-renders.
     * Removal is by position, so index must match the order of the list that render read.
     */
    private fun delete(sec: String, index: Int) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.confirm_delete))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                if (sec == "blocklist") {
                    // filterIndexed drops exactly one entry, and an index past the end leaves the
                    // list unchanged.
                    Db.setBlocklist(this, Db.blocklist(this).filterIndexed { i, _ -> i != index })
                } else if (sec == "excludes") {
                    Db.setExcludes(this, Db.excludes(this).filterIndexed { i, _ -> i != index })
                }
                render()
            }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /**
     * Adds an entry for the current section. Each branch ignores blank required input, saves the
     * list with the new entry appended and re-renders. Groups, templates, my links and schedules
     * get a fresh genId.
     */
    private fun onAdd() {
        when (section) {
            "groups" -> Ui.editDialog(this, getString(R.string.group_name), "", false) { name ->
                if (name.isBlank()) return@editDialog
                Db.setGroups(this, Db.groups(this) + Group(genId(), name)); render()
            }
            "myimages" -> {
                // 나의이미지 [+] → 한도 확인 → 별명 입력 → 사진 1장 선택 → 저장
                if (Db.myImages(this).size >= UsageManager.myImageMax(this)) {
                    Ui.toast(this, getString(R.string.myimage_max, UsageManager.FREE_MYIMAGE_MAX))
                    return
                }
                // The photo is picked only after a non-blank nickname is entered. The trimmed
                // nickname waits in pendingImgLabel until onActivityResult stores the image.
                Ui.editDialog(this, getString(R.string.myimage_label_hint), "", false) { label ->
                    if (label.isBlank()) return@editDialog
                    pendingImgLabel = label.trim()
                    pendingImgId = null   // 신규 등록 (교체와 구분)
                    pickOneFor(RC_IMG_MYIMG)
                }
            }
            "scheduled" -> twoFieldDialog(
                getString(R.string.add_scheduled_title), getString(R.string.field_name), getString(R.string.field_message)
            ) { t, b ->
                if (t.isBlank()) return@twoFieldDialog
                // A new schedule starts as daily at 09:00 with the entered title and message. It
                // is saved before scheduleAll runs, so the new alarm is included.
                Db.setScheduled(this, Db.scheduled(this) + Scheduled(genId(), t, b, recurrence = "daily", time = "09:00"))
                ActiveSend.scheduleAll(this)   // 정시 알람 예약
                render()
            }
            "blocklist" -> twoFieldDialog(getString(R.string.add_block_title), getString(R.string.field_phone), getString(R.string.field_memo), numberOnly = true) { p, l ->
                if (p.isBlank()) return@twoFieldDialog
                // Manually added numbers get sendMsg set to true. The label may be blank, and
                // render then shows the block or auto-reject text in its place.
                Db.setBlocklist(this, Db.blocklist(this) + BlockEntry(p, l, sendMsg = true)); render()
            }
            "mylinks" -> {
                // The limit is checked before the dialog opens, so at the limit no dialog appears
                // and only the toast shows.
                if (Db.myLinks(this).size >= UsageManager.myLinkMax(this)) {
                    Ui.toast(this, getString(R.string.mylink_max, UsageManager.FREE_MYLINK_MAX)); return
                }
                twoFieldDialog(getString(R.string.add_mylink_title), getString(R.string.field_label), getString(R.string.field_url)) { l, u ->
                    if (l.isBlank() || u.isBlank()) return@twoFieldDialog
                    // The URL goes through normalizeUrl before it is stored.
                    Db.setMyLinks(this, Db.myLinks(this) + MyLink(genId(), l, normalizeUrl(u))); render()
                }
            }
            "templates" -> {
                // The template limit check runs before the dialog, just as for my links.
                if (Db.templates(this).size >= UsageManager.templateMax(this)) {
                    Ui.toast(this, getString(R.string.preset_max, UsageManager.FREE_TEMPLATE_MAX)); return
                }
                twoFieldDialog(getString(R.string.add_template_title), getString(R.string.field_title), getString(R.string.field_body)) { t, b ->
                    if (t.isBlank()) return@twoFieldDialog
                    Db.setTemplates(this, Db.templates(this) + Template(genId(), t, b)); render()
                }
            }
            "excludes" -> twoFieldDialog(getString(R.string.add_exclude_title), getString(R.string.field_number_or_prefix), getString(R.string.field_memo)) { v, l ->
                if (v.isBlank()) return@twoFieldDialog
                // The value may be a full number or a prefix. It is stored as typed, after
                // trimming.
                Db.setExcludes(this, Db.excludes(this) + ExcludeEntry(v, l)); render()
            }
        }
    }

    // region 내 링크 수정
    private fun editMyLink(l: MyLink) {
        // A local pair keeps each menu label next to its action, so the index returned by the
        // choice dialog maps straight to the right action.
        data class Opt(val label: String, val action: () -> Unit)
        val opts = mutableListOf<Opt>()
        opts += Opt("${getString(R.string.field_label)} · ${l.label}") {
            Ui.editDialog(this, getString(R.string.field_label), l.label, false, EditMyLinkTitle(this, l))
        }
        opts += Opt("${getString(R.string.field_url)} · ${l.url}") {
            Ui.editDialog(this, getString(R.string.field_url), l.url, false, EditMyLinkUrl(this, l))
        }
        opts += Opt(getString(R.string.delete)) {
            // Deletes by id without asking for confirmation, then re-renders.
            Db.setMyLinks(this, Db.myLinks(this).filter { it.id != l.id }); render()
        }
        Ui.choiceDialog(this, l.label, opts.map { it.label }) { idx -> opts[idx].action() }
    }

    /**
     * Replaces the stored link that has the same id as nl. If none matches, the list is saved
     * unchanged.
     */
    internal fun updateMyLink(nl: MyLink) {
        Db.setMyLinks(this, Db.myLinks(this).map { if (it.id == nl.id) nl else it }); render()
    }

    internal fun normalizeUrl(u: String): String {
        val t = u.trim()
        return if (t.isBlank() || t.contains("://")) t else "https://$t"
    }
    // endregion

    // region 나의이미지
    /** 등록된 이미지 한 줄 — 썸네일 + 별명. 탭하면 수정 시트. */
    private fun imageRow(m: MyImage) {
        val c = Ui.card(this)
        val r = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, Ui.dp(this@ListActivity, 10), 0, Ui.dp(this@ListActivity, 10))
            setOnClickListener { editMyImage(m) }
        }
        // A 48-size thumbnail of the stored uri, followed by the nickname taking the remaining
        // width.
        r.addView(Ui.thumbView(this, m.uri, 48))
        // 별명 (가운데)
        r.addView(TextView(this).apply { text = m.label; setTextColor(Ui.INK); textSize = 15.5f },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(Ui.iconView(this, R.drawable.ic_chevron_right, Ui.HINT, 18))
        c.addView(r); Ui.add(content, c)
    }

    /** 빠른 문구 카드의 탭 수정 시트와 같은 패턴 — 별명 / 사진 교체 / 삭제 */
    private fun editMyImage(m: MyImage) {
        // Uses the same label-and-action pairing as editMyLink, so the chosen index runs the
        // matching action.
        data class Opt(val label: String, val action: () -> Unit)
        val opts = mutableListOf<Opt>()
        opts += Opt("${getString(R.string.field_label)} · ${m.label}") {
            Ui.editDialog(this, getString(R.string.myimage_label_hint), m.label, false, EditMyImageName(this, m))
        }
        opts += Opt(getString(R.string.myimage_change)) {
            // Replace mode sets the id and clears the label. onActivityResult uses this to update
            // this image instead of adding a new one.
            pendingImgId = m.id; pendingImgLabel = null
            pickOneFor(RC_IMG_MYIMG)
        }
        opts += Opt(getString(R.string.delete)) {
            // Removed by id without confirmation.
            Db.setMyImages(this, Db.myImages(this).filter { it.id != m.id }); render()
        }
        Ui.choiceDialog(this, m.label, opts.map { it.label }) { idx -> opts[idx].action() }
    }

    /**
     * Replaces the image with the same id and re-renders. If no id matches, the list is saved
     * unchanged.
     */
    internal fun updateMyImage(nm: MyImage) {
        Db.setMyImages(this, Db.myImages(this).map { if (it.id == nm.id) nm else it }); render()
    }

    /** 한 장만 고르는 사진 선택기 — 실패하면 폴백 */
    private fun pickOneFor(rc: Int) {
        // Asks ImagePick for a picker limited to one image. If starting it throws, the
        // single-selection fallback intent is tried, and if that also throws only a toast is
        // shown.
        try { startActivityForResult(ImagePick.pickerIntent(1), rc) } catch (_: Exception) {
            try { startActivityForResult(ImagePick.fallbackIntent(false), rc) }
            catch (_: Exception) { Ui.toast(this, getString(R.string.cannot_open_settings)) }
        }
    }
    // endregion

    // region 그룹 회원 편집
    private fun manageGroup(g: Group) {
        // Members are edited as plain text, one per line, and the field starts with the current
        // members joined by newlines.
        val et = EditText(this).apply { setText(g.members.joinToString("\n")); minLines = 5; hint = getString(R.string.group_members_hint) }
        // "연락처에서 추가" — 시스템 연락처를 체크리스트로 보여줘 일괄 선택해 회원으로 넣는다.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 20), Ui.dp(this@ListActivity, 8), Ui.dp(this@ListActivity, 20), 0)
            // The import button passes a ManageGroupAppend bound to this field as the contacts
            // callback.
            addView(actionBtn(getString(R.string.contacts_import)) { pickContacts(ManageGroupAppend(this@ListActivity, et)) })
            addView(et)
        }
        // Save replaces the members. The neutral button deletes the group by id with no second
        // confirmation.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.group_edit_title, g.name))
            .setView(box)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                val members = et.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                // Saving splits the text on newlines, trims each line and drops empty ones, so
                // "a\n\n b " becomes [a, b]. Only the group with this id is replaced, with a copy
                // holding the new members.
                Db.setGroups(this, Db.groups(this).map { if (it.id == g.id) it.copy(members = members) else it })
                render()
            }
            .setNeutralButton(getString(R.string.delete)) { _, _ -> Db.setGroups(this, Db.groups(this).filter { it.id != g.id }); render() }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /** 번호 여러 개를 한 칸에 붙여넣는 입력창 */
    private fun numbersDialog(current: List<String>, onSave: (List<String>) -> Unit) {
        // Uses the same editor layout as manageGroup, but hands the parsed list to onSave instead
        // of writing a group.
        val et = EditText(this).apply { setText(current.joinToString("\n")); minLines = 5; hint = getString(R.string.group_members_hint) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 20), Ui.dp(this@ListActivity, 8), Ui.dp(this@ListActivity, 20), 0)
            addView(actionBtn(getString(R.string.contacts_import)) { pickContacts(NumbersDialogAppend(this@ListActivity, et)) })
            addView(et)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sch_target_numbers))
            .setView(box)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                onSave(et.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() })
            }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /** 선택한 번호들을 입력칸 끝에 이어 붙인다 */
    internal fun appendNumbers(et: EditText, picked: List<String>) {
        // When nothing is picked, the field is left alone and no toast is shown.
        if (picked.isEmpty()) return
        val cur = et.text.toString().trimEnd()
        // Trailing whitespace is dropped first so no blank line appears between old and new
        // numbers. For example, "111\n" plus [222, 333] becomes "111\n222\n333", and the toast
        // reports 2.
        et.setText((if (cur.isBlank()) "" else cur + "\n") + picked.joinToString("\n"))
        Ui.toast(this, getString(R.string.contacts_added, picked.size))
    }
    // endregion

    // region 연락처 일괄 선택 (체크리스트)
    /** 시스템 연락처를 불러와 체크리스트로 보여주고, 체크한 번호 목록을 돌려준다. */
    private fun pickContacts(cb: (List<String>) -> Unit) {
        // Without READ_CONTACTS, the callback is parked in contactsCb and the permission is
        // requested. The checklist then opens from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            contactsCb = cb
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), RC_CONTACTS)
            return
        }
        showContactsDialog(cb)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_CONTACTS) {
            // The callback is taken and cleared before the result is checked, so a denied request
            // drops it and a later request starts clean.
            val cb = contactsCb; contactsCb = null
            // The checklist opens only when the first result is GRANTED and a callback was parked.
            // Anything else, including an empty result array, shows the permission toast.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) && cb != null)
                showContactsDialog(cb)
            else Ui.toast(this, getString(R.string.contacts_perm))
        }
    }

    /** 연락처 체크리스트 — 상단 검색창으로 이름·번호 필터링. 선택 상태는 유지된다. */
    private fun showContactsDialog(cb: (List<String>) -> Unit) {
        // Loads all phone rows sorted by display name. It skips blank numbers and numbers whose
        // Db.onlyDigits key is blank or already seen, so for a repeated key the first row in name
        // order is kept. Query failures are swallowed and then handled like an empty result.
        val all = ArrayList<Contact>()
        val seen = HashSet<String>()
        try {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )?.use { c ->
                val ni = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                // A missing column gives index -1, which is read as an empty string instead of
                // causing a throw.
                val pi = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                while (c.moveToNext()) {
                    val nm = (if (ni >= 0) c.getString(ni) else null).orEmpty()
                    val nu = (if (pi >= 0) c.getString(pi) else null).orEmpty().trim()
                    if (nu.isBlank()) continue
                    val key = Db.onlyDigits(nu)
                    // seen.add returns false for a key that is already present, which skips the
                    // duplicate.
                    if (key.isBlank() || !seen.add(key)) continue
                    // The label is "name (number)", or just the number when the name is blank.
                    all += Contact(nm, nu, if (nm.isBlank()) nu else "$nm ($nu)")
                }
            }
        } catch (_: Exception) { }
        if (all.isEmpty()) { Ui.toast(this, getString(R.string.contacts_none)); return }

        // Holds the selected numbers in insertion order. The set outlives each rebuild of the
        // checklist, so checks survive search filtering.
        val selected = LinkedHashSet<String>()
        val pad = Ui.dp(this, 16)
        // 화면에 한 번에 그릴 체크 항목 개수 상한 — 넘치면 일부만 그리고 "검색으로 좁혀달라"고 안내한다.
        val CAP = 200
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, Ui.dp(this@ListActivity, 8), pad, 0)
        }
        val search = EditText(this).apply { hint = getString(R.string.contacts_search_hint); inputType = InputType.TYPE_CLASS_TEXT }
        val countTv = TextView(this).apply {
            setTextColor(Ui.MUTED); textSize = 12.5f
            setPadding(0, Ui.dp(this@ListActivity, 6), 0, Ui.dp(this@ListActivity, 4))
        }
        val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val sv = ScrollView(this).apply { addView(listBox) }
        // The checklist sits in a scroll view fixed at 320 dp tall, below the search box and the
        // count line.
        root.addView(search); root.addView(countTv); root.addView(sv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 320)))

        // ContactSearchWatcher receives the same list box, contacts, cap and selection set as the
        // direct rebuild call. That call draws the first, unfiltered view with an empty query.
        search.addTextChangedListener(ContactSearchWatcher(listBox, all, countTv, this, CAP, selected))
        showContactsDialogRebuild(listBox, all, countTv, this, CAP, selected, "")
        // OK returns the selected numbers in the set's insertion order, and Cancel discards them.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.contacts_select))
            .setView(root)
            .setPositiveButton(getString(R.string.ok)) { _, _ -> cb(selected.toList()) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }
    // endregion

    // region 템플릿 전용 (이미지/카드 첨부) — 여러 장 + 위/아래 배치
    private fun editTemplate(t: Template) {
        // The menu holds title, message preview, card toggle and image picker. Image-set editing
        // and text position are added only when the template has images, and delete comes last.
        data class Opt(val label: String, val action: () -> Unit)
        val opts = mutableListOf<Opt>()
        opts += Opt("${getString(R.string.field_title)} · ${t.title}") {
            Ui.editDialog(this, getString(R.string.field_title), t.title, false, EditTemplateName(this, t))
        }
        opts += Opt("${getString(R.string.ev_message)} · ${Ui.msgInfo(this, t.body, t.imageUris.isNotEmpty())}") {
            // The preview receives the card text or card images that would be attached. The edited
            // body and images it returns are saved in a single update.
            Ui.previewDialog(this, t.body, t.imageUris, tplCardText(t), tplCardImages(t)) { (b, imgs) -> updateTpl(t.copy(body = b, imageUris = imgs)) }
        }
        opts += Opt("${getString(R.string.attach_card)} · ${getString(if (t.attachCard) R.string.state_on else R.string.state_off)}") {
            // Toggles the flag and saves immediately. The image limit shown below depends on this
            // flag through Namecard.userImageMax.
            updateTpl(t.copy(attachCard = !t.attachCard))
        }
        opts += Opt("${getString(R.string.img_attach_title)} · ${getString(R.string.img_count_max, t.imageUris.size, Namecard.userImageMax(this, t.attachCard))}") {
            pickTplImages(t.id)
        }
        if (t.imageUris.isNotEmpty()) {
            // 이미지 세트 편집
            opts += Opt(getString(R.string.img_manage)) {
                manageImagesDialog(EditTemplateCurrentImages(this, t), EditTemplateImages(this, t))
            }
            // 본문 위/아래 배치 (세트 이미지일 때만 의미)
            val pos = if (t.textPosition == "bottom") getString(R.string.text_pos_bottom) else getString(R.string.text_pos_top)
            // Any textPosition other than "bottom" is shown as top.
            opts += Opt("${getString(R.string.text_position)} · $pos") {
                Ui.choiceDialog(this, getString(R.string.text_position),
                    listOf(getString(R.string.text_pos_top), getString(R.string.text_pos_bottom)), EditTemplatePosition(this, t))
            }
        }
        // Deletes the template by id without confirmation.
        opts += Opt(getString(R.string.delete)) { Db.setTemplates(this, Db.templates(this).filter { it.id != t.id }); render() }
        Ui.choiceDialog(this, t.title, opts.map { it.label }) { idx -> opts[idx].action() }
    }

    /**
     * Replaces the template with the same id and re-renders. If no id matches, the list is saved
     * unchanged.
     */
    internal fun updateTpl(nt: Template) {
        Db.setTemplates(this, Db.templates(this).map { if (it.id == nt.id) nt else it }); render()
    }

    /** 여러 장 고르는 사진 선택기 — 실패하면 폴백 */
    private fun pickImagesFor(rc: Int) {
        // Follows the same fallback chain as pickOneFor, but allows up to 5 images and uses the
        // multiple-selection fallback.
        try { startActivityForResult(ImagePick.pickerIntent(5), rc) }
        catch (e: Exception) {
            try { startActivityForResult(ImagePick.fallbackIntent(true), rc) }
            catch (e2: Exception) { Ui.toast(this, getString(R.string.cannot_open_settings)) }
        }
    }
    // 템플릿에 사진 넣기 — 내이미지 재사용/새로 추가 선택 후 기존 세트와 합쳐 저장
    private fun pickTplImages(id: String) = MyImages.pickSource(this,
        onGallery = { pendingTplId = id; pickImagesFor(RC_IMG_TPL) },
        onLibrary = { uris ->
            val t = Db.templates(this).firstOrNull { it.id == id } ?: return@pickSource
            updateTpl(t.copy(imageUris = MyImages.merge(this, t.imageUris, uris, Namecard.userImageMax(this, t.attachCard))))
        })
    // 예약 전송에 사진 넣기 — 전송 방식을 '사진 보내기'로 전환
    private fun pickSchImages(id: String) = MyImages.pickSource(this,
        onGallery = { pendingSchId = id; pickImagesFor(RC_IMG_SCH) },
        onLibrary = { uris ->
            val s = Db.scheduled(this).firstOrNull { it.id == id } ?: return@pickSource
            update(s.copy(sendMethod = "image", imageUris = MyImages.merge(this, s.imageUris, uris, Namecard.userImageMax(this, s.attachCard))))
        })

    /** 이미지 세트 편집 팝업 */
    private fun manageImagesDialog(getList: () -> List<String>, onChange: (List<String>) -> Unit) {
        // getList is read once, when the dialog opens. The editor is built by
        // manageImagesDialogRebuild inside a scroll view, and OK only closes the dialog.
        val pad = Ui.dp(this, 16)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, Ui.dp(this@ListActivity, 8), pad, 0)
        }
        manageImagesDialogRebuild(container, this, onChange, getList())
        val sv = ScrollView(this).apply { addView(container) }
        AlertDialog.Builder(this).setTitle(getString(R.string.img_manage)).setView(sv)
            .setPositiveButton(getString(R.string.ok), null).show()
    }
    // endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or missing data returns here, before any pending value is read.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == RC_IMG_MYIMG) {
            // 나의이미지 — 사진 1장 (신규 등록 | 사진 교체)
            val accepted = ImagePick.accept(this, emptyList(), ImagePick.urisFrom(data), 1)
            val label = pendingImgLabel; val replaceId = pendingImgId
            // Pending values are cleared before anything else, so a later pick cannot reuse them.
            pendingImgLabel = null; pendingImgId = null
            if (accepted.isEmpty()) return
            // A replace id takes precedence: the matching image gets the new uri and keeps its id
            // and label. With neither a replace id nor a label, nothing is stored, but the list is
            // still re-rendered.
            if (replaceId != null) {
                Db.setMyImages(this, Db.myImages(this).map {
                    if (it.id == replaceId) it.copy(uri = accepted[0]) else it })
            } else if (label != null) {
                // 등록 경로는 한도를 거듭 확인한다 (시트 사이 상태가 바뀔 수 있다)
                if (Db.myImages(this).size >= UsageManager.myImageMax(this)) {
                    Ui.toast(this, getString(R.string.myimage_max, UsageManager.FREE_MYIMAGE_MAX)); return
                }
                // The new image gets a fresh id and the nickname kept from the label dialog.
                Db.setMyImages(this, Db.myImages(this) + MyImage(genId(), label, accepted[0]))
            }
            render(); return
        }
        // Any other request code is ignored.
        if (requestCode != RC_IMG_TPL && requestCode != RC_IMG_SCH) return
        val uris = ImagePick.urisFrom(data)
        if (requestCode == RC_IMG_TPL) {
            // The pending id is consumed here. If that template no longer exists, the picked
            // photos are dropped.
            val id = pendingTplId ?: return; pendingTplId = null
            val t = Db.templates(this).firstOrNull { it.id == id } ?: return
            // 여러 장 누적
            val accepted = ImagePick.accept(this, t.imageUris, uris, Namecard.userImageMax(this, t.attachCard))
            // accept merges the new uris into the template's existing set, up to
            // Namecard.userImageMax for this template's card setting.
            updateTpl(t.copy(imageUris = accepted))
        } else {
            val id = pendingSchId ?: return; pendingSchId = null
            val s = Db.scheduled(this).firstOrNull { it.id == id } ?: return
            val accepted = ImagePick.accept(this, s.imageUris, uris, Namecard.userImageMax(this, s.attachCard))
            // Adding photos to a schedule also switches its send method to image.
            update(s.copy(sendMethod = "image", imageUris = accepted))
        }
    }

    // region 예약 전송 — 편집 팝업 (정해진 곳만 바꾸는 구조)
    private fun editScheduled(s: Scheduled) {
        // Builds the schedule menu. Which rows appear depends on recurrence and send method, so
        // each label stays paired with its action in one list and the chosen index runs its own
        // row.
        data class Opt(val label: String, val action: () -> Unit)
        val opts = mutableListOf<Opt>()
        // 문구 — 미리보기 겸용 편집창
        opts += Opt(getString(R.string.sch_edit_body)) {
            /**
             * Set images are passed to the preview only when the schedule sends as images; a text
             * schedule keeps its stored image set.
             */
            Ui.previewDialog(this, s.body, if (s.sendMethod == "image") s.imageUris else emptyList(),
                schCardText(s), schCardImages(s)) { (b, imgs) -> update(s.copy(body = b, imageUris = if (s.sendMethod == "image") imgs else s.imageUris)) }
        }
        // 저장된 빠른문구의 본문(+이미지 세트)을 그대로 불러오기 — 제목은 보존
        opts += Opt(getString(R.string.load_preset)) { loadPresetFull { p ->
            update(s.copy(body = p.body, sendMethod = if (p.imageUris.isNotEmpty()) "image" else "text", imageUris = p.imageUris))
        } }
        // 대상 (그룹/번호)
        opts += Opt("${getString(R.string.sch_target)} · ${targetSummary(s)}") { editTarget(s) }
        // 시간
        opts += Opt(getString(R.string.sch_edit_time, s.time)) {
            // The time dialog opens at the stored time, and EditScheduledTime is passed as its
            // callback.
            Ui.timeDialog(this, s.time, EditScheduledTime(this, s))
        }
        // 반복
        opts += Opt(getString(R.string.sch_edit_recur, recurText(s.recurrence))) {
            // The choices are listed in the order once, daily, weekly, monthly, and
            // EditScheduledFrequency is passed as the selection callback.
            Ui.choiceDialog(this, getString(R.string.repeat),
                listOf(getString(R.string.recur_once), getString(R.string.recur_daily),
                    getString(R.string.recur_weekly), getString(R.string.recur_monthly)), EditScheduledFrequency(this, s))
        }
        // 반복별 추가 설정 — 요일(매주) / 달력 날짜(1회) / 날짜(매월) / 없음(매일)
        when (s.recurrence) {
            "weekly" -> opts += Opt("${getString(R.string.pick_days)} · ${Ui.daysText(this, s.days)}") {
                // The weekday dialog opens with the stored days for a weekly schedule.
                Ui.daysDialog(this, s.days, EditScheduledDays(this, s))
            }
            "once" -> opts += Opt("${getString(R.string.sch_date)} · ${dateSummary(s.dateMillis)}") { pickDate(s) }
            "monthly" -> opts += Opt("${getString(R.string.sch_monthly_dom)} · ${s.days.firstOrNull()?.let { getString(R.string.dom_format, it) } ?: getString(R.string.none)}") {
                // For a monthly schedule, the first entry of days is the day of the month. The
                // number dialog starts at 1 when days is empty.
                Ui.numberDialog(this, getString(R.string.sch_monthly_dom), s.days.firstOrNull() ?: 1, EditScheduledDay(this, s))
            }
        }
        // 전송 방식(글/사진)
        opts += Opt("${getString(R.string.ev_send_method)} · ${getString(if (s.sendMethod == "image") R.string.ev_method_image else R.string.ev_method_text)}") {
            // The choices are text at index 0 and image at index 1, and EditScheduledSendMethod is
            // passed as the callback.
            Ui.choiceDialog(this, getString(R.string.ev_send_method),
                listOf(getString(R.string.ev_method_text), getString(R.string.ev_method_image)), EditScheduledSendMethod(this, s))
        }
        // 명함 첨부 켜기/끄기
        opts += Opt("${getString(R.string.attach_card)} · ${getString(if (s.attachCard) R.string.state_on else R.string.state_off)}") {
            // Toggles card attachment and saves through update, which also recomputes alarms.
            update(s.copy(attachCard = !s.attachCard))
        }
        // 이미지 세트로 보낼 때(=전송방식이 사진일 때)만 의미가 있다 — 글 전송일 땐 숨김.
        if (s.sendMethod == "image") {
            // The label shows the current image count against Namecard.userImageMax for this
            // schedule's card setting.
            opts += Opt("${getString(R.string.img_attach_title)} · ${getString(R.string.img_count_max, s.imageUris.size, Namecard.userImageMax(this, s.attachCard))}") {
                pickSchImages(s.id)
            }
            if (s.imageUris.isNotEmpty()) {
                opts += Opt(getString(R.string.img_manage)) {
                    manageImagesDialog(EditScheduledCurrentImages(this, s), EditScheduledImages(this, s))
                }
                // Any textPosition other than "bottom" is shown as top.
                val pos = if (s.textPosition == "bottom") getString(R.string.text_pos_bottom) else getString(R.string.text_pos_top)
                opts += Opt("${getString(R.string.text_position)} · $pos") {
                    Ui.choiceDialog(this, getString(R.string.text_position),
                        listOf(getString(R.string.text_pos_top), getString(R.string.text_pos_bottom)), EditScheduledPosition(this, s))
                }
            }
        }
        // 일시정지 / 다시 켜기 — enabled 토글
        opts += Opt(if (s.enabled) getString(R.string.sch_pause) else getString(R.string.sch_resume)) {
            // Flips enabled and saves. render then adds or drops the paused suffix on the row.
            update(s.copy(enabled = !s.enabled))
        }
        // 복제 — 새 id로 같은 설정을 복사한다
        opts += Opt(getString(R.string.sch_duplicate)) {
            // The copy gets a new id so id-based update and delete touch only one of them.
            // reqCode is reset so scheduleAll gives the copy its own alarm.
            Db.setScheduled(this, Db.scheduled(this) + s.copy(id = genId(), reqCode = 0))
            ActiveSend.scheduleAll(this)
            render()
            Ui.toast(this, getString(R.string.sch_duplicated))
        }
        opts += Opt(getString(R.string.delete)) {
            // Deletes without confirmation, then recomputes alarms from the remaining list.
            Db.setScheduled(this, Db.scheduled(this).filter { it.id != s.id }); ActiveSend.scheduleAll(this); render()
        }
        Ui.choiceDialog(this, s.title, opts.map { it.label }) { idx -> opts[idx].action() }
    }

    /** 대상 변경: 그룹 선택 또는 번호 직접 입력 */
    private fun editTarget(s: Scheduled) {
        // Choice 0 picks a group. Choice 1 opens the number editor filled with the current
        // numbers.
        Ui.choiceDialog(this, getString(R.string.sch_target),
            listOf(getString(R.string.sch_target_group), getString(R.string.sch_target_numbers))) { idx ->
            if (idx == 0) {
                val gs = Db.groups(this)
                // With no groups, a toast asks the user to create one first and nothing changes.
                if (gs.isEmpty()) { Ui.toast(this, getString(R.string.group_make_first)); return@choiceDialog }
                Ui.choiceDialog(this, getString(R.string.group_select),
                    gs.map { getString(R.string.group_label_format, it.name, it.members.size) }, EditTargetGroup(this, s, gs))
            } else {
                // 번호를 한 칸에 붙여넣는 입력창
                numbersDialog(s.numbers, EditTargetNumbers(this, s))
            }
        }
    }

    private fun targetSummary(s: Scheduled): String {
        // A group id whose group no longer exists falls through to the numbers check. For example,
        // a missing group with 3 numbers shows the count text for 3.
        if (s.groupId.isNotBlank()) Db.groups(this).firstOrNull { it.id == s.groupId }?.let { return it.name }
        if (s.numbers.isNotEmpty()) return getString(R.string.sch_target_count, s.numbers.size)
        return getString(R.string.sch_no_target)
    }

    // region 날짜 선택 (일회 전용)
    private fun pickDate(s: Scheduled) {
        // The picker opens on the stored date in Seoul time, or on today when dateMillis is 0 or
        // negative.
        val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        if (s.dateMillis > 0) c.timeInMillis = s.dateMillis
        DatePickerDialog(this, { _, y, m, d ->
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
            // The picked day is stored as 09:00:00.000 Seoul time. DatePickerDialog and Calendar
            // both use 0-based months, so m passes through unchanged.
            cal.set(y, m, d, 9, 0, 0); cal.set(Calendar.MILLISECOND, 0)
            update(s.copy(dateMillis = cal.timeInMillis))
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Zero or negative millis means no date. Otherwise the date is formatted as year-month-day in
     * Seoul time, matching pickDate.
     */
    private fun dateSummary(millis: Long): String {
        if (millis <= 0) return getString(R.string.none)
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        f.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        return f.format(Date(millis))
    }
    // endregion

    // region 이 예약 전송/첨부 부분 수정(전송할 문자/전송방식/첨부이미지/이미지위치) + 미리보기 팝업 콜백
    /** 빠른 문구 하나를 골라 돌려준다 */
    private fun loadPresetFull(onPick: (Template) -> Unit) {
        // With no templates, a toast is shown and onPick never runs.
        val ts = Db.templates(this)
        if (ts.isEmpty()) { Ui.toast(this, getString(R.string.preset_empty)); return }
        // The titles are listed in stored order, and LoadPresetPick receives onPick together with
        // the same list.
        Ui.choiceDialog(this, getString(R.string.load_preset), ts.map { it.title }, LoadPresetPick(onPick, ts))
    }

    // 이 예약의 고정 문자 / 첨부 이미지 실체(미리보기 팝업에 회색 카드로 그리는 용도) —
    //   앱 설정의 고정 문자·고정 이미지(부착 ON일 때만).
    private fun schCardText(s: Scheduled): String =
        if (s.attachCard && s.sendMethod != "image" && Namecard.hasSms(this)) Namecard.smsText(this) else ""
    /**
     * Card images are offered only for image sends and card text only for text sends, so at most
     * one of schCardText and schCardImages is non-empty for a schedule.
     */
    private fun schCardImages(s: Scheduled): List<String> =
        if (s.attachCard && s.sendMethod == "image" && Namecard.hasMms(this))
            listOf(Namecard.mmsImage(this)) else emptyList()

    // 빠른문구 템플릿 — 카드는 부착됐고 세트 이미지가 없을 때만 고정 문자로 붙음.
    private fun tplCardText(t: Template): String =
        if (t.attachCard && t.imageUris.isEmpty() && Namecard.hasSms(this)) Namecard.smsText(this) else ""
    /**
     * Templates use the same split, keyed on whether the template has images of its own.
     */
    private fun tplCardImages(t: Template): List<String> =
        if (t.attachCard && t.imageUris.isNotEmpty() && Namecard.hasMms(this))
            listOf(Namecard.mmsImage(this)) else emptyList()
    // endregion

    internal fun update(s: Scheduled) {
        // Replaces the schedule with the same id, saves, recomputes alarms and then re-renders.
        Db.setScheduled(this, Db.scheduled(this).map { if (it.id == s.id) s else it })
        ActiveSend.scheduleAll(this); render()
    }

    // endregion

    /** 제목/내용 2칸 입력창 */
    private fun twoFieldDialog(title: String, h1: String, h2: String, numberOnly: Boolean = false, onOk: (String, String) -> Unit) {
        // Both values are trimmed before onOk runs, and each caller decides which blank field
        // cancels the add.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@ListActivity, 20), 0, Ui.dp(this@ListActivity, 20), 0)
        }
        val f1 = EditText(this).apply {
            hint = h1
            // Phone mode switches to the phone keyboard and adds live number formatting, so the
            // stored text can include the formatter's separators.
            if (numberOnly) {
                inputType = InputType.TYPE_CLASS_PHONE
                addTextChangedListener(PhoneNumberFormattingTextWatcher())
            }
        }
        val f2 = EditText(this).apply { hint = h2 }
        box.addView(f1); box.addView(f2)
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton(getString(R.string.add)) { _, _ -> onOk(f1.text.toString().trim(), f2.text.toString().trim()) }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /**
     * Any value other than daily, weekly or monthly is shown as once.
     */
    private fun recurText(r: String) = when (r) {
        "daily" -> getString(R.string.recur_daily); "weekly" -> getString(R.string.recur_weekly)
        "monthly" -> getString(R.string.recur_monthly); else -> getString(R.string.recur_once)
    }

    /**
     * Joins "id", the current millis in base 36 and a random number from 0 to 999. For 1000 ms and
     * a random 42, this gives "idrs42".
     */
    private fun genId() = "id" + System.currentTimeMillis().toString(36) + (0..999).random()
}

/**
 * Clears the container and adds a fresh Ui.imageEditor for list. The editor's change handler is a
 * ManageImagesChange built from onChange, the container and the activity, and its other handler is
 * ManageImagesNoop.
 */
internal fun manageImagesDialogRebuild(container: LinearLayout, activity: ListActivity, onChange: (List<String>) -> Unit, list: List<String>) {
    container.removeAllViews()
    container.addView(Ui.imageEditor(activity, list, ManageImagesChange(onChange, container, activity), ManageImagesNoop, false))
}

/**
 * Filters the contacts by query q and redraws the checklist. A blank q shows everyone. Otherwise a
 * contact matches on a case-insensitive name substring or, when Db.onlyDigits of q is non-empty,
 * on that form appearing in the contact's normalized number.
 */
internal fun showContactsDialogRebuild(listBox: LinearLayout, all: ArrayList<Contact>, countTv: TextView, activity: ListActivity, cap: Int, selected: LinkedHashSet<String>, q: String) {
    listBox.removeAllViews()
    val qd = Db.onlyDigits(q)
    val shown = all.filter {
        q.isBlank() || it.name.contains(q, true) ||
            (qd.isNotEmpty() && Db.onlyDigits(it.number).contains(qd))
    }
    // 화면에 그리는 항목만 상한을 둔다
    countTv.text = activity.getString(R.string.contacts_found, shown.size)
    // The count line shows every match, but only the first cap matches get checkboxes. With 250
    // matches and a cap of 200, 200 boxes are drawn and the note below reports 50 more.
    shown.take(cap).forEach { c ->
        val box = CheckBox(activity).apply {
            text = c.label
            // The checked state is set before the listener is attached, so restoring it does not
            // add or remove numbers from selected.
            isChecked = c.number in selected
            // Selection is keyed by the raw number string, which the OK button later returns as
            // is.
            setOnCheckedChangeListener { _, ch -> if (ch) selected += c.number else selected -= c.number }
        }
        listBox.addView(box)
    }
    if (shown.size > cap) {
        listBox.addView(TextView(activity).apply {
            text = activity.getString(R.string.contacts_more_narrow, shown.size - cap)
            setTextColor(Ui.MUTED); textSize = 12f
            setPadding(0, Ui.dp(activity, 6), 0, 0)
        })
    }
}
