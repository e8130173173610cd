package kr.torlatix.callback.rec

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Deletes the original recording of a call once its Opus copy exists, then
 * switches the call's file path in [RecDb] to the copy.
 *
 * MediaStore originals go through the system trash confirmation; SAF
 * documents are deleted directly. A call whose file path already equals its
 * stream path is refused, as is any original that another call still
 * references.
 */
class OriginalDeleteHelper(
    private val activity: AppCompatActivity,
    private val onResult: (callId: Long, deletedOk: Boolean, message: String) -> Unit,
) {
    /**
     * registerForActivityResult must run before the activity is started, so this helper has to be
     * constructed while the activity is being created.
     */
    private val launcher: ActivityResultLauncher<IntentSenderRequest> =
        activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
            onSystemResult(res.resultCode == Activity.RESULT_OK)
        }

    // In-flight delete request; also mirrored into RecDb settings so that
    // onSystemResult can restore it when the in-memory state is lost.
    private var pendingCallId: Long = -1
    private var pendingUri: Uri? = null
    private var pendingReDelete: Boolean = false

    // ── Public API ────────────────────────────────────────────────────────

    /** Request deletion of the original for [callId]. */
    fun requestDelete(callId: Long) {
        val db = RecDb.get(activity)
        val streamPath = db.streamPath(callId)
        val stream = streamPath?.let { File(it) }
        // The copy must exist and be larger than 1024 bytes; an empty or truncated copy blocks
        // deletion so the call is never left without audio.
        if (stream == null || !stream.exists() || stream.length() <= 1024L) {
            onResult(callId, false, "먼저 Opus 변환·검증이 완료되어야 합니다")
            return
        }
        val filePath = db.callFilePath(callId)
        // Plain string comparison, so the same file written under two different spellings counts
        // as an original still present.
        if (filePath == null || filePath == streamPath) {
            // No original left: the file path is missing or already points at the copy.
            onResult(callId, false, "삭제할 원본이 없습니다(이미 사본만 남음)")
            return
        }
        val uri = runCatching { Uri.parse(filePath) }.getOrNull()
            ?: run {
                onResult(callId, false, "원본 경로 해석 실패")
                return
            }

        // SHARED-FILE GUARD: never delete an original that another call still
        // references.
        if (db.otherRowOwnsFilePath(callId, filePath)) {
            onResult(callId, false, "다른 통화가 같은 파일을 참조 중이라 삭제할 수 없습니다")
            return
        }
        // Same physical file reachable via a different URI.
        val identity = resolveIdentity(uri)
        if (db.otherRowSharesPhysicalFile(callId, identity.first, identity.second)) {
            onResult(callId, false, "같은 녹음 파일을 참조하는 다른 통화가 있어 안전상 삭제를 중단합니다")
            return
        }

        // Stored in memory and in settings before the system dialog opens, so a result arriving
        // after the activity is recreated still knows which call it belongs to.
        setPending(callId, uri, false)
        try {
            when {
                isMediaStore(uri) -> {
                    // Moves the item to the system trash after the user confirms; the outcome
                    // arrives later through the launcher. This call requires API 30 or later.
                    val pi = MediaStore.createTrashRequest(
                        activity.contentResolver, listOf(uri), true,
                    )
                    launcher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                }
                isSaf(uri) -> {
                    val doc = DocumentFile.fromSingleUri(activity, uri)
                    // Deletion is attempted only when the document reports it is writable; any
                    // failure keeps the original and the old file path.
                    if (doc != null && doc.canWrite() && doc.delete()) {
                        finalizeDeletion()
                    } else {
                        clearPending()
                        onResult(callId, false, "삭제 실패(SAF) — 원본 보존")
                    }
                }
                else -> {
                    clearPending()
                    onResult(callId, false, "지원하지 않는 원본 형식")
                }
            }
        } catch (e: Exception) {
            // Clearing here keeps a failed request from being restored by a later, unrelated
            // result.
            clearPending()
            onResult(callId, false, "삭제 요청 실패: ${e.message}")
        }
    }

    // ── System result handler ─────────────────────────────────────────────

    private fun onSystemResult(systemOk: Boolean) {
        // In-memory state is lost when the activity is recreated, so it is reloaded from settings.
        if (pendingCallId < 0) restorePending()
        val callId = pendingCallId
        val uri = pendingUri
        // With nothing pending or restorable, the result is dropped without reporting.
        if (callId < 0 || uri == null) { clearPending(); return }
        if (!systemOk) {
            clearPending()
            onResult(callId, false, "원본 삭제 취소 — 원본을 그대로 보존합니다")
            return
        }
        if (pendingReDelete) {
            val deleted = runCatching {
                activity.contentResolver.delete(uri, null, null) > 0
            }.getOrDefault(false)
            if (deleted) finalizeDeletion()
            else { clearPending(); onResult(callId, false, "삭제 실패 — 원본 보존") }
        } else {
            finalizeDeletion()
        }
    }

    /** Called once the original is gone: points the call at the Opus copy. */
    private fun finalizeDeletion() {
        val callId = pendingCallId
        if (callId < 0) { clearPending(); return }

        // Must run before clearPending, which resets pendingCallId.
        RecDb.get(activity).switchFilePathToStream(callId)

        clearPending()
        onResult(callId, true, "원본 삭제됨 · 사본(Opus)으로 전환")
    }

    // ── Pending state persistence ─────────────────────────────────────────

    private fun setPending(callId: Long, uri: Uri, reDelete: Boolean) {
        pendingCallId = callId; pendingUri = uri; pendingReDelete = reDelete
        val db = RecDb.get(activity)
        db.setSetting("pd_call", callId.toString())
        db.setSetting("pd_uri", uri.toString())
        db.setSetting("pd_redelete", if (reDelete) "1" else "0")
    }

    private fun restorePending() {
        val db = RecDb.get(activity)
        val c = db.getSetting("pd_call")?.toLongOrNull() ?: return
        val uriStr = db.getSetting("pd_uri") ?: return
        pendingCallId = c
        pendingUri = runCatching { Uri.parse(uriStr) }.getOrNull()
        pendingReDelete = db.getSetting("pd_redelete") == "1"
    }

    private fun clearPending() {
        pendingCallId = -1; pendingUri = null; pendingReDelete = false
        val db = RecDb.get(activity)
        db.setSetting("pd_call", ""); db.setSetting("pd_uri", ""); db.setSetting("pd_redelete", "")
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * (dataPath, displayName) for a content:// URI, used by [requestDelete] to
     * detect another call referencing the same physical file under a different
     * URI.
     */
    private fun resolveIdentity(uri: Uri): Pair<String?, String?> {
        var dataPath: String? = null
        var displayName: String? = null
        // Each query is wrapped so a provider error leaves that field null instead of failing the
        // request.
        runCatching {
            activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val i = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (i >= 0) displayName = c.getString(i)
                    }
                }
        }
        // The data column is only queried for MediaStore URIs.
        if (isMediaStore(uri)) {
            @Suppress("DEPRECATION")
            runCatching {
                activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            val i = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                            if (i >= 0) dataPath = c.getString(i)
                        }
                    }
            }
        }
        return dataPath to displayName
    }

    private fun isMediaStore(uri: Uri): Boolean =
        uri.authority == "media"

    private fun isSaf(uri: Uri): Boolean =
        uri.authority == "com.android.externalstorage.documents"
}
