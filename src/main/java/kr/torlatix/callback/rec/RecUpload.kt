package kr.torlatix.callback.rec

import android.content.Context
import android.database.Cursor

/**
 * 통화녹음 업로드 큐 등록 헬퍼.
 * 원격 파일명은 기본 포맷(날짜_이름_id.확장자)으로 만든다.
 */
object RecUpload {

    /** 활성 업로드 대상이 있으면 콜을 각 대상에 큐 등록. 파일 경로 없는 콜은 skip. */
    fun enqueueForCall(ctx: Context, callId: Long) {
        val db = RecDb.get(ctx)
        val targets = db.activeUploadTargets()
        // With no active targets, return before reading the call so nothing is queued.
        if (targets.isEmpty()) return
        var src: String? = null
        var origName = ""
        var callDate: String? = null
        var partyName = "call"
        db.callDetail(callId)?.use { c ->
            src = c.columnString("file_path")
            origName = c.columnString("file_name") ?: ""
            callDate = c.columnString("called_at")
            // The display name falls back from contact name to phone, then to "call".
            partyName = c.columnString("contact_name") ?: c.columnString("phone") ?: "call"
        }
        val srcPath = src ?: return   // 파일 경로 없는 콜은 업로드 대상 아님
        val baseRemote = buildRemoteName(callId, partyName, callDate, origName)
        // A setting that was never stored (null) also counts as Wi-Fi only.
        val wifiOnly = db.getSetting("wifi_only_upload") != "0"   // 기본 ON, 명시적으로 "0"이면 해제
        for (t in targets) {
            UploadWorker.enqueue(ctx, callId, t.id, srcPath, baseRemote, wifiOnly)
        }
    }

    /** 컬럼이 없으면 null */
    private fun Cursor.columnString(col: String): String? {
        val i = getColumnIndex(col)
        return if (i >= 0) getString(i) else null
    }

    /** 전체 콜(최대 max 건)을 각 대상에 큐 등록 */
    fun enqueueAll(ctx: Context, max: Int = 2000): Int {
        val db = RecDb.get(ctx)
        if (db.activeUploadTargets().isEmpty()) return 0
        var cnt = 0
        db.searchAdvanced(null, null, null, null, null, null, null).use { c ->
            val iId = c.getColumnIndex("id")
            // cnt counts calls handed to enqueueForCall, including ones skipped for having no file
            // path.
            while (c.moveToNext() && cnt < max) {
                enqueueForCall(ctx, c.getLong(iId))
                cnt++
            }
        }
        return cnt
    }

    private fun buildRemoteName(callId: Long, name: String, callDate: String?, origName: String): String {
        // The extension comes from the original file name and defaults to "m4a" when there is
        // none.
        val ext = origName.substringAfterLast('.', "").lowercase().ifBlank { "m4a" }
        // Separators are dropped, keeping at most 14 digits (yyyyMMddHHmmss).
        val dateDigits = (callDate ?: "").replace(Regex("[^0-9]"), "").take(14)
        // Runs of anything but letters and digits become one "_", so "Office A" with id 42 and no
        // date gives "Office_A_42.m4a".
        val safeName = name.replace(Regex("[^\\p{L}\\p{N}]+"), "_").trim('_').take(20).ifBlank { "call" }
        val datePart = if (dateDigits.isNotBlank()) "${dateDigits}_" else ""
        return "$datePart${safeName}_$callId.$ext"
    }
}
