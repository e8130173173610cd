/*
 * Turns the background settings stored in RecDb into WorkManager jobs for ProcessWorker. apply
 * reads bg_enabled and either cancels the unique periodic job or re-enqueues it with constraints
 * and an interval built from the other bg_* settings, so apply must be called again after those
 * settings change. runNow enqueues a separate one-off job under its own unique name, so it neither
 * replaces nor is cancelled by the periodic schedule.
 */
package kr.torlatix.callback.rec

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/** Background run policy. Single source of the schedule. */
object RecScheduler {
    const val UNIQUE = "rec_scheduled_process"
    private const val RUN_NOW = "rec_run_now"

    fun apply(ctx: Context) {
        val s = RecDb.get(ctx)
        val wm = WorkManager.getInstance(ctx)
        // Any value other than "1", including a missing setting, counts as disabled.
        if (s.getSetting("bg_enabled") != "1") {
            wm.cancelUniqueWork(UNIQUE)
            return
        }
        val cb = Constraints.Builder()
        // Charging and idle default to on, so only an explicit "0" drops them; Wi-Fi below stays
        // off unless it is set to "1".
        if (s.getSetting("bg_require_charging") != "0") cb.setRequiresCharging(true)
        if (s.getSetting("bg_require_idle") != "0") cb.setRequiresDeviceIdle(true)
        // Never run on a low battery.
        cb.setRequiresBatteryNotLow(true)
        if (s.getSetting("bg_require_wifi") == "1") {
            cb.setRequiredNetworkType(NetworkType.UNMETERED)
        }
        // A missing or non-numeric value falls back to 6 hours, and the result is clamped to 1 to
        // 168, e.g. "0" becomes 1 and "500" becomes 168.
        val hours = (s.getSetting("bg_interval_hours")?.toLongOrNull() ?: 6L).coerceIn(1, 168)
        val req = PeriodicWorkRequestBuilder<ProcessWorker>(hours, TimeUnit.HOURS)
            .setConstraints(cb.build()).build()
        // REPLACE applies the new constraints and interval (and restarts the period).
        wm.enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.REPLACE, req)
    }

    /** Immediate one-off run, non-expedited. */
    fun runNow(ctx: Context) {
        // Asks for expedited execution but runs as normal work when the expedited quota is used
        // up; REPLACE cancels any earlier pending or running run-now request.
        val req = OneTimeWorkRequestBuilder<ProcessWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork(RUN_NOW, ExistingWorkPolicy.REPLACE, req)
    }
}
