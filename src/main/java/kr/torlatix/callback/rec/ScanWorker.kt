package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri

/**
 * 지정 폴더에서 신규 오디오 파일을 찾아 녹음 콜로 등록하는 1회 스캔.
 *
 * 통화기록 매칭(파일 시각/번호)과 연락처로 상대번호·이름·발신수신을 보강한다.
 */
object ScanWorker {

    const val KEY_TREE_URI = "recordings_tree_uri"
    const val KEY_RECURSIVE = "recordings_recursive"

    /** @return 이번에 새로 인식(등록)된 콜 개수 */
    fun scanAndRegister(ctx: Context): Int {
        val db = RecDb.get(ctx)
        val treeStr = db.getSetting(KEY_TREE_URI) ?: return 0
        // An unparsable tree URI scans nothing and reports 0.
        val treeUri = runCatching { Uri.parse(treeStr) }.getOrNull() ?: return 0
        // Recursion is on only when the setting is exactly "1".
        val recursive = (db.getSetting(KEY_RECURSIVE) ?: "0") == "1"
        val known = db.knownFilePaths()
        return register(ctx, RecordingScanner.scan(ctx, treeUri, recursive, known))
    }

    /** Registers found recordings as calls; also used by RecMediaScanner. @return 새로 등록된 수 */
    fun register(ctx: Context, files: List<RecordingScanner.RecFile>): Int {
        val db = RecDb.get(ctx)
        var added = 0
        for (rf in files) {
            val startMs = RecCallLog.isoToMs(rf.calledAt)
            val call = RecCallLog.match(ctx, rf.modifiedMs, startMs, rf.phone)
            // Number and name from the call log take precedence. Direction and time from the file
            // name take precedence.
            val phone = call?.number ?: rf.phone
            val name = call?.name ?: RecContacts.nameOf(ctx, phone)
            val id = db.insertCall(
                filePath = rf.uri,
                fileName = rf.name,
                phone = phone,
                contactName = name,
                contactType = if (name != null) "known" else "unknown",
                direction = rf.direction ?: call?.direction,
                calledAt = rf.calledAt ?: call?.calledAtIso,
                isWork = true,
            )
            // Only rows whose insert returned a positive id are counted and queued for upload.
            if (id > 0) {
                added++
                // 활성 업로드 대상이 있으면 자동 큐
                RecUpload.enqueueForCall(ctx, id)
            }
        }
        return added
    }
}
