/*
 * Builds the menu screen as one column of section headers, navigation rows, notes and an
 * auto-backup card, and rebuilds all of it whenever a setting changes. Work that needs another
 * screen, such as document pickers, the folder picker or Google sign-in, starts with
 * startActivityForResult and one of the private request codes. onActivityResult then branches on
 * that code to write a CSV or JSON file, import a JSON backup, keep the folder grant or run Drive
 * work. Drive backup and restore run on a background thread and report back on the UI thread. A
 * successful restore, from a file or from Drive, is followed by Store.ensureInitialized and
 * ActiveSend.scheduleAll.
 */
package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.json.JSONObject

/**
 * Menu screen: app information, language, call history and backups.
 */
class MenuActivity : Activity() {

    /**
     * Set in onCreate from Ui.screen before build first runs. Every row is appended here, so build
     * must not run before it is assigned.
     */
    private lateinit var content: LinearLayout
    /**
     * Request codes must stay distinct because onActivityResult picks its branch on them alone.
     * rcDriveBackup and rcDriveRestore also tell ensureSignedIn and the sign-in result which Drive
     * action to run.
     */
    private val rcDriveBackup = 1001
    private val rcDriveRestore = 1002
    private val rcFileBackup = 1003
    private val rcFileRestore = 1004
    private val rcAutoFolder = 1005
    private val rcDriveAuto = 1006
    private val rcHistoryCsv = 1007

    override fun attachBaseContext(newBase: Context) {
        // The LocaleManager-wrapped context is attached only here, at creation. This is why a
        // language change restarts the app instead of calling build again.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = Ui.screen(this, getString(R.string.menu_title))
        build()
    }

    private fun build() {
        // Clearing first lets build be called again after any setting change without adding a
        // second copy of every row.
        content.removeAllViews()

        sec(R.string.menusec_app)
        nav(R.drawable.ic_help, R.string.menu_guide) { startActivity(Intent(this, GuideActivity::class.java)) }
        nav(R.drawable.ic_templates, R.string.tour_title) { startActivity(Intent(this, TourActivity::class.java)) }
        nav(R.drawable.ic_pro, R.string.nav_pass) { startActivity(Intent(this, PassActivity::class.java)) }
        nav(R.drawable.ic_company, R.string.menu_company) {
            Ui.alert(this, getString(R.string.menu_company), getString(R.string.company_body))
        }
        nav(R.drawable.ic_changelog, R.string.menu_changelog) {
            Ui.alert(this, getString(R.string.menu_changelog), ChangeLog.text(this))
        }
        nav(R.drawable.ic_plugins, R.string.menu_plugins) {
            Ui.alert(this, getString(R.string.menu_plugins), getString(R.string.plugins_body))
        }
        nav(R.drawable.ic_payment, R.string.menu_payment) {
            Ui.alert(this, getString(R.string.menu_payment), getString(R.string.payment_body))
        }
        nav(R.drawable.ic_language, R.string.menu_language) { pickLanguage() }

        sec(R.string.menu_history)
        nav(R.drawable.ic_scheduled, R.string.history_view) {
            Ui.alert(this, getString(R.string.menu_history), History.viewText(this))
        }
        nav(R.drawable.ic_backup, R.string.history_export) { exportHistoryCsv() }
        nav(R.drawable.ic_x, R.string.history_clear) { confirmClearHistory() }

        sec(R.string.menusec_backup)
        nav(R.drawable.ic_backup, R.string.menu_file_backup) { startFileBackup() }
        nav(R.drawable.ic_restore, R.string.menu_file_restore) { startFileRestore() }
        nav(R.drawable.ic_backup, R.string.menu_drive_backup) { ensureSignedIn(rcDriveBackup) }
        nav(R.drawable.ic_restore, R.string.menu_drive_restore) { ensureSignedIn(rcDriveRestore) }
        note(getString(R.string.drive_needs_setup))

        // Scheduled (auto) backup to an own folder or to Google Drive.
        sec(R.string.ab_section)
        val ab = Ui.card(this)
        // The switch saves its new state first. When it is turned on, it prepares a destination: a
        // drive target starts sign-in, and a folder target with a blank tree URI opens the folder
        // picker. The screen is then rebuilt.
        ab.addView(Ui.switchRow(this, getString(R.string.ab_enable), getString(R.string.ab_enable_desc), AutoBackup.isEnabled(this)) { on ->
            Store.setB(this, AutoBackup.ENABLED, on)
            if (on) {
                if (AutoBackup.target(this) == "drive") ensureSignedIn(rcDriveAuto)
                else if (AutoBackup.treeUri(this).isBlank()) pickAutoFolder()
            }
            build()
        })
        ab.addView(Ui.divider(this))
        ab.addView(Ui.valueRow(this, getString(R.string.ab_target), targetLabel()) {
            Ui.choiceDialog(this, getString(R.string.ab_target), listOf(getString(R.string.ab_target_folder), getString(R.string.ab_target_drive))) { idx ->
                val t = if (idx == 1) "drive" else "folder"
                Store.setS(this, AutoBackup.TARGET, t)
                // A destination is prepared only while auto backup is enabled. Otherwise the new
                // target is just stored.
                if (AutoBackup.isEnabled(this)) {
                    if (t == "drive") ensureSignedIn(rcDriveAuto)
                    else if (AutoBackup.treeUri(this).isBlank()) pickAutoFolder()
                }
                build()
            }
        })
        // The folder row exists only for the folder target, so switching targets needs the build
        // call above to add or remove it.
        if (AutoBackup.target(this) == "folder") {
            ab.addView(Ui.divider(this))
            // A blank stored folder name shows the ab_folder_none text.
            val name = AutoBackup.folderName(this).ifBlank { getString(R.string.ab_folder_none) }
            ab.addView(Ui.valueRow(this, getString(R.string.ab_folder), name) { pickAutoFolder() })
        }
        ab.addView(Ui.divider(this))
        ab.addView(Ui.valueRow(this, getString(R.string.ab_run_now), AutoBackup.lastText(this)) {
            // Starts a run at once. The toast appears right away, whatever the run's outcome.
            AutoBackup.maybeRun(this, true)
            Toast.makeText(this, getString(R.string.ab_running), Toast.LENGTH_SHORT).show()
        })
        content.addView(ab)
        note(getString(R.string.ab_note))
    }

    private fun targetLabel(): String =
        getString(if (AutoBackup.target(this) == "drive") R.string.ab_target_drive else R.string.ab_target_folder)

    private fun pickAutoFolder() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable flag is requested so that onActivityResult can call
        // takePersistableUriPermission on the returned tree.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        // Starting the picker can throw when no app handles the intent. The file_fail toast is
        // shown instead of crashing, and the other pickers below follow the same pattern.
        try {
            startActivityForResult(i, rcAutoFolder)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.file_fail), Toast.LENGTH_SHORT).show()
        }
    }

    private fun sec(res: Int) {
        content.addView(Ui.header(this, getString(res)))
    }

    private fun nav(iconRes: Int, titleRes: Int, onClick: () -> Unit) {
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Adds a 6 dp gap above each navigation row.
        lp.topMargin = Ui.dp(this, 6)
        content.addView(Ui.navRow(this, iconRes, getString(titleRes), null, onClick), lp)
    }

    private fun note(text: String) {
        val t = TextView(this)
        t.text = text
        t.setTextColor(Ui.MUTED); t.textSize = 12.5f
        t.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), 0)
        content.addView(t)
    }

    private fun pickLanguage() {
        // An extra first entry with an empty code comes before the LANGS codes. Labels are built
        // one-to-one from codes, so the index the dialog returns maps straight back into codes.
        val codes = listOf("") + LocaleManager.LANGS.map { it.first }
        val cur = LocaleManager.current(this)
        // The current code's label gets a check mark, which marks the active choice.
        val labels = codes.map { c -> LocaleManager.displayName(this, c) + (if (c == cur) "  ✓" else "") }
        Ui.choiceDialog(this, getString(R.string.menu_language), labels) { idx ->
            val chosen = codes[idx]
            // Picking the already-active entry does nothing. Any other choice is saved and then
            // the app restarts.
            if (chosen != cur) { LocaleManager.setLang(this, chosen); restartApp() }
        }
    }

    private fun restartApp() {
        val i = packageManager.getLaunchIntentForPackage(packageName)
        // CLEAR_TOP and NEW_TASK relaunch the app's entry screen, and finishAffinity closes this
        // task's activities. New activities then attach with the newly chosen locale.
        i?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
        finishAffinity()
    }

    // ---------------- Call history (CSV export / clear) ----------------

    private fun exportHistoryCsv() {
        // With zero entries the picker is never opened, and only the history_empty toast is shown.
        if (History.count(this) == 0) {
            Toast.makeText(this, getString(R.string.history_empty), Toast.LENGTH_SHORT).show()
            return
        }
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "text/csv"
        // Only a suggested file name; the user may change it in the picker.
        i.putExtra(Intent.EXTRA_TITLE, "callback-history.csv")
        try { startActivityForResult(i, rcHistoryCsv) } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.file_fail), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmClearHistory() {
        // History is cleared only from the positive button. Cancel just dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.history_clear))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                History.clear(this)
                Toast.makeText(this, getString(R.string.history_cleared), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------------- Local file backup / restore (Storage Access Framework) ----------------

    private fun startFileBackup() {
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "application/json"
        i.putExtra(Intent.EXTRA_TITLE, "callback-405-backup.json")
        try { startActivityForResult(i, rcFileBackup) } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.file_fail), Toast.LENGTH_SHORT).show()
        }
    }

    private fun startFileRestore() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        i.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/plain", "application/octet-stream"))
        try { startActivityForResult(i, rcFileRestore) } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.file_fail), Toast.LENGTH_SHORT).show()
        }
    }

    // ---------------- Google Drive ----------------

    private fun ensureSignedIn(rc: Int) {
        // With no signed-in account, the sign-in screen is started under the same request code, so
        // onActivityResult can resume the intended action. With an account, a backup or restore
        // starts directly.
        if (GoogleSignIn.getLastSignedInAccount(this) == null) {
            startActivityForResult(DriveBackup.signInClient(this).signInIntent, rc)
        } else if (rc == rcDriveBackup) doBackup() else if (rc == rcDriveRestore) doRestore()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each handled branch returns, so at most one branch acts. Picker branches also require
        // RESULT_OK, so a cancelled picker falls through to the final checks and ends at the
        // return below.
        super.onActivityResult(requestCode, resultCode, data)
        // Destination picked for the call log (CSV export).
        if (requestCode == rcHistoryCsv && resultCode == RESULT_OK) {
            val uri = data?.data
            val ok = if (uri != null) {
                try {
                    // Mode "wt" truncates the target, so a shorter export leaves no old bytes
                    // behind.
                    contentResolver.openOutputStream(uri, "wt")?.use { os ->
                        // UTF-8 byte order mark first.
                        os.write(("\uFEFF" + History.toCsv(this)).toByteArray(Charsets.UTF_8))
                    }
                    true
                } catch (e: Exception) { false }
            } else false
            Toast.makeText(this, getString(if (ok) R.string.history_export_done else R.string.file_fail), Toast.LENGTH_SHORT).show()
            return
        }
        if (requestCode == rcFileBackup && resultCode == RESULT_OK) {
            val uri = data?.data
            val ok = if (uri != null) {
                try {
                    contentResolver.openOutputStream(uri, "wt")?.use {
                        // The whole Store.exportJson object is written as one UTF-8 JSON string.
                        it.write(Store.exportJson(this).toString().toByteArray(Charsets.UTF_8))
                    }
                    true
                } catch (e: Exception) { false }
            } else false
            Toast.makeText(this, getString(if (ok) R.string.file_backup_done else R.string.file_fail), Toast.LENGTH_SHORT).show()
            return
        }
        if (requestCode == rcFileRestore && resultCode == RESULT_OK) {
            val uri = data?.data
            val r = if (uri == null) ImportResult.FAIL else try {
                // An unreadable stream yields "". JSONObject("") then throws, so the result
                // becomes FAIL.
                val text = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                Store.importJson(this, JSONObject(text))
            } catch (e: Exception) { ImportResult.FAIL }
            // Post-restore steps run only on OK. Errors from scheduleAll are swallowed so the
            // result toast still appears.
            if (r == ImportResult.OK) { Store.ensureInitialized(this); try { ActiveSend.scheduleAll(this) } catch (_: Exception) {} }
            Toast.makeText(this, restoreMsg(r), Toast.LENGTH_SHORT).show()
            return
        }
        // Scheduled-backup destination (own folder): persist the tree grant.
        if (requestCode == rcAutoFolder && resultCode == RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                // A failed persistable grant is ignored, and the tree URI is still stored.
                try { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (_: Exception) {}
                Store.setS(this, AutoBackup.TREE, uri.toString())
                AutoBackup.maybeRun(this, true)   // first backup immediately
            }
            // Rebuilding shows the newly chosen folder name and last-run text.
            build()
            return
        }
        // Codes other than the two manual Drive ones end here. Only rcDriveAuto is acted on; the
        // rest, including cancelled pickers, just return.
        if (requestCode != rcDriveBackup && requestCode != rcDriveRestore) {
            // Google sign-in completed for the SCHEDULED backup (Drive target).
            if (requestCode == rcDriveAuto) {
                // Sign-in success is judged by whether an account exists now, not by resultCode.
                if (GoogleSignIn.getLastSignedInAccount(this) != null) {
                    AutoBackup.maybeRun(this, true)
                    Toast.makeText(this, getString(R.string.ab_running), Toast.LENGTH_SHORT).show()
                } else Toast.makeText(this, getString(R.string.need_google_signin), Toast.LENGTH_SHORT).show()
                build()
            }
            return
        }
        // The manual Drive codes also ignore resultCode and check the account instead.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            if (requestCode == rcDriveBackup) doBackup() else doRestore()
        } else {
            Toast.makeText(this, getString(R.string.need_google_signin), Toast.LENGTH_SHORT).show()
        }
    }

    private fun doBackup() {
        Toast.makeText(this, getString(R.string.backup_running), Toast.LENGTH_SHORT).show()
        Thread {
            // Any exception from DriveBackup.backup counts as failure. The isFinishing check skips
            // the toast when the activity is closing.
            val ok = try { DriveBackup.backup(this) } catch (e: Exception) { false }
            runOnUiThread { if (!isFinishing) Toast.makeText(this, getString(if (ok) R.string.backup_done else R.string.backup_fail), Toast.LENGTH_SHORT).show() }
        }.start()
    }

    private fun doRestore() {
        Toast.makeText(this, getString(R.string.restore_running), Toast.LENGTH_SHORT).show()
        Thread {
            // Any exception from DriveBackup.restore becomes ImportResult.FAIL, which then shows
            // the restore_none message.
            val r = try { DriveBackup.restore(this) } catch (e: Exception) { ImportResult.FAIL }
            runOnUiThread {
                // Same post-restore steps as a file restore, even once the activity is finishing;
                // only the toast is skipped then.
                if (r == ImportResult.OK) { Store.ensureInitialized(this); try { ActiveSend.scheduleAll(this) } catch (_: Exception) {} }
                if (!isFinishing) Toast.makeText(this, restoreMsg(r), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /**
     * The when covers every ImportResult case used here, so each restore outcome gets its own
     * message.
     */
    private fun restoreMsg(r: ImportResult): String = getString(when (r) {
        ImportResult.OK -> R.string.restore_done
        ImportResult.INCOMPATIBLE -> R.string.restore_incompatible
        ImportResult.FAIL -> R.string.restore_none
    })
}
