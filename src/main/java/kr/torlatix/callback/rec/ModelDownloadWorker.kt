/*
 * Downloads the speech recognition model and then the summary model inside a WorkManager coroutine
 * worker, activating each one right after its download succeeds. The summary step runs only if the
 * speech model was already installed or its download succeeded. The download job runs on the IO
 * dispatcher and writes the current stage label and percentage into atomics. The worker loop reads
 * those atomics every 500 ms and publishes them through setProgress. enqueue schedules the worker
 * as unique work that needs an unmetered network and retries with linear 30-second backoff.
 */
package kr.torlatix.callback.rec

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * 모델 다운로드를 백그라운드(WorkManager)에서 수행. 실패 시 재시도.
 * 미계량(Wi-Fi) 네트워크에서만 실행. 진행률은 setProgress 로 관찰 가능.
 *
 * 동작: 음성인식 모델 → 성공 시 활성화 → 요약 모델 → 활성화. 둘 다 있으면 WorkManager 가 중복으로
 * 엔큐되어도 즉시 성공 종료된다.
 */
class ModelDownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = coroutineScope {
        val c = applicationContext
        val label = AtomicReference("음성인식")
        val pct = AtomicInteger(0)

        val job = async(Dispatchers.IO) {
            var ok = true
            if (!ModelManager.isWhisperInstalled(c)) {
                label.set("음성인식"); pct.set(0)
                // The percentage is d*100/t; for example, 50 of 200 gives 25. A total of 0 or less
                // leaves pct unchanged.
                ok = ModelManager.downloadWhisper(c) { d, t -> if (t > 0) pct.set((d * 100 / t).toInt()) }
                if (ok) WhisperStt.activateIfReady(c)
            }
            if (ok && !ModelManager.isGemmaInstalled(c)) {
                label.set("요약 AI"); pct.set(0)
                ok = ModelManager.downloadGemma(c) { d, t -> if (t > 0) pct.set((d * 100 / t).toInt()) }
                if (ok) LlamaSummary.activateIfReady(c)
            }
            ok
        }

        // Polling stops as soon as the job finishes, so the last value published may be below 100.
        while (job.isActive) {
            setProgress(Data.Builder().putString(KEY_LABEL, label.get()).putInt(KEY_PCT, pct.get()).build())
            delay(500)
        }
        // A failed download asks WorkManager to run the worker again after the backoff. On that
        // rerun, any model that is already installed is skipped.
        if (job.await()) Result.success() else Result.retry()
    }

    companion object {
        const val UNIQUE = "model_dl"
        const val KEY_LABEL = "label"
        const val KEY_PCT = "pct"

        /** 백그라운드 다운로드를 엔큐. 이미 진행/완료 중이면 교체하지 않음(KEEP). */
        fun enqueue(ctx: Context) {
            val c = Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
            val req = OneTimeWorkRequest.Builder(ModelDownloadWorker::class.java)
                .setConstraints(c)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
            // Under KEEP, a new request is dropped while unique work named model_dl is still
            // pending or running.
            WorkManager.getInstance(ctx).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.KEEP, req)
        }
    }
}
