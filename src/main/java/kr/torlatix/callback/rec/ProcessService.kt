/*
 * Runs manual call processing on a background thread inside a foreground service. onStartCommand
 * posts an ongoing notification and then starts one worker thread, unless a worker thread or a
 * ProcessState run is already active. The thread activates the speech and summary engines and
 * takes either the ids from the intent or every pending id from RecDb. It passes them to
 * ProcessWorker.processAll together with a stop check that reads the companion's volatile flag.
 * start sends the ids through the intent, while stop only sets that flag, so the work halts
 * between calls rather than inside one.
 */
package kr.torlatix.callback.rec

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 수동 처리(전체 미처리 또는 지정 건) 포그라운드 서비스. ProcessWorker 와 같은 통화별 루프,
 * 진행은 ProcessState 로 알린다. 중지는 통화 사이에 반영된다.
 */
class ProcessService : Service() {

    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(ProcessWorker.CHANNEL, "처리 진행", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, ProcessWorker.CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("통화 처리 중")
            .setContentText("통화 자막·요약을 처리합니다")
            .setOngoing(true).setOnlyAlertOnce(true)
            .build()
        // Promotion to foreground happens before the duplicate-start check, so every
        // startForegroundService call is answered with startForeground; on API 34 and later the
        // data-sync type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTI_ID, n)

        // A second start while work is running is ignored, and the stop flag is reset only for a
        // fresh run, so a duplicate start cannot cancel a pending stop request.
        if (worker?.isAlive == true || ProcessState.running) return START_NOT_STICKY
        stopRequested = false
        val ids = intent?.getLongArrayExtra(EXTRA_IDS)
        worker = Thread {
            // The finally block removes the notification and stops the service whether run returns
            // early, completes or throws.
            try { run(ids?.toList()) } finally {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.also { it.start() }
        return START_NOT_STICKY
    }

    private fun run(given: List<Long>?) {
        val ctx = applicationContext
        val db = RecDb.get(ctx)
        WhisperStt.activateIfReady(ctx)
        LlamaSummary.activateIfReady(ctx)
        if (!RecEngines.stt.installed) { ProcessState.info("음성인식 엔진이 준비되지 않았습니다"); return }
        val ids = given ?: db.pendingIds()
        if (ids.isEmpty()) { ProcessState.info("처리할 통화가 없습니다"); return }
        ProcessState.info("처리 시작 (${ids.size}건)")
        // finish is called only if ProcessState is still marked running once processAll returns or
        // throws; the early returns above log a message without calling finish.
        try { ProcessWorker.processAll(ctx, ids) { stopRequested } }
        finally { if (ProcessState.running) ProcessState.finish() }
    }

    companion object {
        const val EXTRA_IDS = "ids"
        private const val NOTI_ID = 4057
        @Volatile private var stopRequested = false

        /** ids 가 null 이면 미처리 전체. */
        fun start(ctx: Context, ids: LongArray?) {
            val i = Intent(ctx, ProcessService::class.java)
            if (ids != null) i.putExtra(EXTRA_IDS, ids)
            ContextCompat.startForegroundService(ctx, i)
        }

        fun stop(ctx: Context) {
            // The worker thread is not interrupted; the flag is read by the stop check given to
            // processAll.
            stopRequested = true
            if (ProcessState.running) ProcessState.info("중지 요청 — 현재 통화 후 멈춥니다")
        }
    }
}
