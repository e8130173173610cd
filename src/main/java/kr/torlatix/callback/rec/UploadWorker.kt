/*
 * Uploads one recording to one storage target in the background through WorkManager. enqueue
 * builds a unique one-time request keyed by call and target, with a network constraint and
 * exponential backoff starting at 30 seconds. doWork later reads the same three input keys, loads
 * the target from RecDb, builds an UploadTarget and stores either the error text or an empty
 * string as that target's status. A missing source or remote string fails the work, while a
 * deleted, disabled or unrecognized-type target ends it as success, so it is not retried.
 */
package kr.torlatix.callback.rec

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * 녹음 1건을 저장소 1곳으로 업로드하는 워커.
 * 실패하면 status 에 사유를 기록하고, 시도 횟수가 5회 미만이면 재시도, 아니면 failure.
 * 지수 백오프. wifiOnly 면 비종량제 네트워크에서만.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val targetId = inputData.getLong(K_TARGET, -1L)
        val src = inputData.getString(K_SRC) ?: return@withContext Result.failure()
        val remote = inputData.getString(K_REMOTE) ?: return@withContext Result.failure()
        val db = RecDb.get(applicationContext)
        val t = db.storageTarget(targetId) ?: return@withContext Result.success()   // 저장소 삭제됨 → 그만
        if (!t.enabled) return@withContext Result.success()
        val target = UploadTarget.of(applicationContext, t) ?: return@withContext Result.success()
        val err = target.upload(applicationContext, src, remote)
        if (err == null) {
            db.setStorageStatus(targetId, "")
            Result.success()
        } else {
            db.setStorageStatus(targetId, err)
            // runAttemptCount is 0 on the first run, so runs 0 to 4 ask for a retry and run 5
            // fails, giving at most six upload attempts.
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val K_TARGET = "target"
        const val K_SRC = "src"
        const val K_REMOTE = "remote"

        fun enqueue(ctx: Context, callId: Long, targetId: Long, src: String, remote: String, wifiOnly: Boolean) {
            val c = Constraints.Builder()
                .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .build()
            val req = OneTimeWorkRequestBuilder<UploadWorker>()
                .setConstraints(c)
                .setInputData(workDataOf(K_TARGET to targetId, K_SRC to src, K_REMOTE to remote))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With KEEP, enqueueing the same call and target again while earlier work is still
            // pending or running is ignored rather than starting a second upload.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "upload_${callId}_$targetId", ExistingWorkPolicy.KEEP, req
            )
        }
    }
}
