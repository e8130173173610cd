package kr.torlatix.callback

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Auto-backup of the store's JSON export to a user-picked folder (SAF tree) or Google Drive.
 *
 * The folder target keeps a single backup file that is overwritten on each run.
 * A minimum interval prevents re-writing on every tiny change.
 */
object AutoBackup {

    const val ENABLED = "autobackup_enabled"
    const val TARGET = "autobackup_target"   // "folder" | "drive"
    const val TREE = "autobackup_tree"       // SAF tree URI string (folder)
    private const val FILE_NAME = "callback-405-autobackup.json"
    private const val LAST_AT = "autobackup_last_at"
    private const val MIN_INTERVAL_MS = 60_000L  // don't write more than once/min

    private val running = AtomicBoolean(false)

    fun isEnabled(ctx: Context): Boolean = Store.b(ctx, ENABLED)
    fun target(ctx: Context): String = Store.s(ctx, TARGET, "folder")
    fun treeUri(ctx: Context): String = Store.s(ctx, TREE, "")

    /** Run a backup if enabled and the throttle window has passed. */
    fun maybeRun(ctx0: Context, force: Boolean = false) {
        // Uses the application context so the background thread never holds on to an Activity.
        val ctx = ctx0.applicationContext
        if (!isEnabled(ctx)) return
        // A missing or unparsable timestamp counts as 0, so the first run always passes the
        // interval check.
        val last = Store.s(ctx, LAST_AT, "0").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()
        // force skips only the interval, not the enabled check or the single-run guard. Example:
        // last run 45 000 ms ago is under 60 000, so it is skipped.
        if (!force && now - last < MIN_INTERVAL_MS) return
        // Only one backup runs at a time; calls made while one is running are dropped, not queued.
        if (!running.compareAndSet(false, true)) return
        Thread {
            // Resetting in finally keeps a failed or throwing backup from blocking later runs.
            try { runBackup(ctx) } catch (_: Exception) {} finally { running.set(false) }
        }.start()
    }

    private fun runBackup(ctx: Context) {
        val ok = when (target(ctx)) {
            "drive" -> try { DriveBackup.backup(ctx) } catch (_: Exception) { false }
            else -> writeToTree(ctx, Store.exportJson(ctx).toString())
        }
        // The time is saved only on success, so a failed attempt is not throttled and the next
        // call retries.
        if (ok) Store.setS(ctx, LAST_AT, System.currentTimeMillis().toString())
    }

    private fun writeToTree(ctx: Context, json: String): Boolean {
        val uriStr = treeUri(ctx)
        if (uriStr.isBlank()) return false
        return try {
            val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(uriStr)) ?: return false
            if (!tree.canWrite()) return false
            // Reuse the existing backup file if present, otherwise create it; "wt" truncates it.
            val file = tree.findFile(FILE_NAME)
                ?: tree.createFile("application/json", FILE_NAME)
                ?: return false
            ctx.contentResolver.openOutputStream(file.uri, "wt")?.use {
                it.write(json.toByteArray(Charsets.UTF_8))
            } ?: return false
            true
        } catch (_: Exception) { false }
    }

    /** Human-readable last-backup time, or the "never" text if no backup was made. */
    fun lastText(ctx: Context): String {
        val last = Store.s(ctx, LAST_AT, "0").toLongOrNull() ?: 0L
        // 0 means no backup has succeeded yet.
        if (last == 0L) return ctx.getString(R.string.ab_never)
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(last))
    }

    /** Resolve the chosen folder's display name for the settings UI. */
    fun folderName(ctx: Context): String {
        val uriStr = treeUri(ctx)
        if (uriStr.isBlank()) return ""
        return try {
            val tree = DocumentFile.fromTreeUri(ctx, Uri.parse(uriStr))
            tree?.name ?: ""
        } catch (_: Exception) { "" }
    }
}
