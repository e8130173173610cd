/*
 * Finds call recordings among MediaStore audio items by matching the last folder of each item's
 * relative path against call or 통화, ignoring case. rows feeds two of the methods: scanAndRegister
 * parses and registers the items whose content URI is not yet known to RecDb, and detectFolders
 * counts the items in each folder. backfillContacts works on RecDb instead, filling names for
 * calls that lack one from the call log first and the contacts lookup second.
 */
package kr.torlatix.callback.rec

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

/**
 * MediaStore 자동 발견: 폴더 이름에 call/통화 가 든 오디오를 통화 녹음으로 등록한다.
 * file_path 는 content://media/external/audio/media/<id>.
 */
object RecMediaScanner {

    private val CALL_DIR = Regex("call|통화", RegexOption.IGNORE_CASE)

    private class Row(val uri: String, val name: String, val dir: String, val modifiedMs: Long)

    /** 통화 녹음 폴더의 오디오 행. 조회 실패(권한 등)는 예외로 던진다. */
    private fun rows(ctx: Context): List<Row> {
        val base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DATE_MODIFIED)
        val out = ArrayList<Row>()
        ctx.contentResolver.query(base, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Items without a relative path are skipped. The trailing slash is trimmed so that
                // "Recordings/Call/" yields "Call" as the last folder; "Call/Archive" yields
                // "Archive" and does not match.
                val dir = c.getString(2)?.trimEnd('/') ?: continue
                if (!CALL_DIR.containsMatchIn(dir.substringAfterLast('/'))) continue
                val uri = ContentUris.withAppendedId(base, c.getLong(0)).toString()
                // DATE_MODIFIED is in seconds and is turned into milliseconds. A missing display
                // name falls back to the numeric id at the end of the URI.
                out += Row(uri, c.getString(1) ?: uri.substringAfterLast('/'), dir, c.getLong(3) * 1000)
            }
        }
        return out
    }

    /** @return 새로 등록한 통화 수 */
    fun scanAndRegister(ctx: Context): Int {
        val known = RecDb.get(ctx).knownFilePaths()
        val files = rows(ctx).filter { it.uri !in known }
            .map { RecordingScanner.parseName(it.uri, it.name).copy(modifiedMs = it.modifiedMs) }
        return ScanWorker.register(ctx, files)
    }

    /** 이름 없는 통화에 통화기록·연락처로 이름을 채운다. @return 보강한 수 */
    fun backfillContacts(ctx: Context): Int {
        val db = RecDb.get(ctx)
        val todo = ArrayList<Triple<Long, String?, String?>>()
        // All rows are collected before any update, so the cursor is closed before setContact
        // writes.
        db.callsMissingContact().use { c ->
            while (c.moveToNext()) todo += Triple(c.getLong(0), c.getString(2), c.getString(3))
        }
        var fixed = 0
        for ((id, phone, calledAt) in todo) {
            val call = RecCallLog.match(ctx, 0L, RecCallLog.isoToMs(calledAt), phone)
            val number = call?.number ?: phone
            // A call is skipped when neither the call-log match nor the contact lookup yields a
            // name. The number stored prefers the call-log number over the recorded one.
            val name = call?.name ?: RecContacts.nameOf(ctx, number) ?: continue
            db.setContact(id, number, name, call?.direction, null)
            fixed++
        }
        return fixed
    }

    /** 녹음 폴더(RELATIVE_PATH) → 녹음 수 */
    fun detectFolders(ctx: Context): Map<String, Int> = rows(ctx).groupingBy { it.dir }.eachCount()
}
