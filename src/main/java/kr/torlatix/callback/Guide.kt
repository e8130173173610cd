/*
 * Guide runs the beginner setup wizard. doneFlags checks each setup step against live permissions,
 * power settings and stored data, and progressText turns that into a count. The wizard counts as
 * active while the MODE flag is set and the DONE flag is not. maybeAutoHelp uses that state to
 * show each help text at most once.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * 초보자 설정 마법사.
 */
object Guide {
    fun corePerms(): List<String> = buildList {
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.RECEIVE_SMS)
        add(Manifest.permission.READ_SMS)
        add(Manifest.permission.READ_PHONE_NUMBERS)
        add(Manifest.permission.POST_NOTIFICATIONS)
        add(Manifest.permission.ANSWER_PHONE_CALLS)
    }

    fun permsGranted(ctx: Context): Boolean =
        corePerms().all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Returns false when the power service is unavailable or the check throws, so the step then
     * counts as not done.
     */
    fun batteryOk(ctx: Context): Boolean = try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: false
    } catch (e: Exception) { false }

    /** 7단계 각 완료 여부 (autoBackup 포함) */
    fun doneFlags(ctx: Context): List<Boolean> = listOf(
        permsGranted(ctx),
        batteryOk(ctx),
        Db.getEvent(ctx, "missed").enabled,
        Namecard.hasSms(ctx) || Namecard.hasMms(ctx),
        Db.myImages(ctx).isNotEmpty(),
        Db.templates(ctx).isNotEmpty(),
        AutoBackup.isEnabled(ctx)
    )

    /**
     * Counts completed steps against the total, e.g. three true flags of seven gives "3/7".
     */
    fun progressText(ctx: Context): String {
        val f = doneFlags(ctx)
        return "${f.count { it }}/${f.size}"
    }

    /**
     * Both flags default to false, so the guide stays inactive until MODE is explicitly stored as
     * true.
     */
    fun active(ctx: Context) =
        Store.b(ctx, MODE, false) && !Store.b(ctx, DONE, false)

    fun maybeAutoHelp(act: Activity, key: String, title: String, text: String) {
        if (!active(act)) return
        val k = "help_seen_$key"
        if (Store.b(act, k, false)) return
        // Marks the key as seen before showing the alert, so a failed alert is not retried on
        // later calls.
        Store.setB(act, k, true)
        try { Ui.alert(act, title, text) } catch (e: Exception) {}
    }

    const val MODE = "guide_mode"
    const val DONE = "guide_done"
}
