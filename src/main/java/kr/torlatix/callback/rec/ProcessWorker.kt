/*
 * A WorkManager coroutine worker that runs one pass over pending calls. doWork reads a battery
 * floor, asks for a retry when the device is unplugged below it, then tries to promote the work to
 * the foreground with the notification from getForegroundInfo. It then activates the engines and
 * passes the pending ids to processAll. processAll drives ProcessState in a fixed order: begin,
 * then for each call startCall, the progress callbacks and callDone or callError, and finally
 * finish.
 */
package kr.torlatix.callback.rec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 예약 처리 1회 실행 — 배터리 하한 체크 → 포그라운드 전환 → 미처리 건 순차 처리.
 */
class ProcessWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val ctx = applicationContext
        ensureChannel(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("예약 처리 중")
            .setContentText("통화 자막·요약을 백그라운드에서 처리합니다")
            .setOngoing(true).setOnlyAlertOnce(true)
            .build()
        // API 34+ 는 포그라운드 서비스 타입 명시 필요.
        return if (Build.VERSION.SDK_INT >= 34)
            ForegroundInfo(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(NOTI_ID, n)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val db = RecDb.get(ctx)
        // A non-numeric stored value also falls back to 30.
        val minBat = db.getSetting("bg_battery_min")?.toIntOrNull() ?: 30  // 기본 30%

        // 배터리 예산: 충전 중이 아니면 잔량 하한 미달 시 이번 턴 통과.
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        // With minBat 30, level 29 returns retry and level 30 proceeds. A level of 0 or below is
        // outside the range, so it never blocks processing.
        if (!charging && level in 1..(minBat - 1)) return@withContext Result.retry()

        // 포그라운드 전환 — 실패해도 처리는 계속한다.
        runCatching { setForeground(getForegroundInfo()) }

        // 엔진이 설치됐으면 활성화.
        WhisperStt.activateIfReady(ctx)
        LlamaSummary.activateIfReady(ctx)

        // STT 미설치면 처리 불가 → 다음 턴에 재시도.
        if (!RecEngines.stt.installed) return@withContext Result.retry()

        val pending = db.pendingIds()
        if (pending.isEmpty()) return@withContext Result.success()
        ProcessState.info("예약 처리 시작 (배터리 $level%" + (if (charging) "·충전 중" else "") + ")")
        // Passing isStopped as a lambda means processAll reads the current stop flag before each
        // call, not a snapshot.
        processAll(ctx, pending) { isStopped }
        Result.success()
    }

    companion object {
        const val CHANNEL = "rec_process"
        const val NOTI_ID = 4056
        /** One pass over [ids], each call's progress through ProcessState; ProcessService runs it too. */
        fun processAll(ctx: Context, ids: List<Long>, stopped: () -> Boolean) {
            val db = RecDb.get(ctx)
            ProcessState.begin(ids.size)

            var i = 0
            for (id in ids) {
                // i counts only calls actually started, so startCall numbering stays 1-based and
                // contiguous.
                if (stopped()) break   // 시스템이 워커를 중단하면 다음 건에서 탈출.
                i++
                ProcessState.startCall(i, db.callDisplayName(id))
                val sink = object : ProgressSink {
                    override fun stt(pct: Int) { ProcessState.sttProgress(pct) }
                    override fun summaryToken(tokens: Int, tokPerSec: Float) { ProcessState.sumProgress(tokens, tokPerSec) }
                }
                // Any Exception from one call becomes a failure, so the remaining ids still run.
                val ok = try { RecPipeline.processOne(ctx, id, sink) } catch (e: Exception) { false }
                if (ok) ProcessState.callDone() else ProcessState.callError(db.callDisplayName(id))
            }
            // Runs even after an early break on stop, so ProcessState always closes the pass it
            // began.
            ProcessState.finish()
        }
        /**
         * Runs on every getForegroundInfo call. Registering the same channel id again does not
         * create a second channel.
         */
        private fun ensureChannel(ctx: Context) {
            val ch = NotificationChannel(CHANNEL, "처리 진행", NotificationManager.IMPORTANCE_LOW)
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }
}
