/*
 * Keeps a local SQLite record of call recordings, contacts, upload destinations and settings,
 * opened through a single shared helper. Each recording file gets one calls row. insertCall
 * registers the row as pending, pendingIds hands out the work queue, and updateResult or setError
 * closes it out as done or error. Done rows without a stream_path become candidates for the OPUS
 * step, which fills stream_path and can then move file_path onto it. Customers are matched by the
 * digits of a phone number, storage_targets lists upload destinations that include a built-in
 * local row, and app_settings is a plain key-value table.
 */
package kr.torlatix.callback.rec

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The constructor is private so that instances come only from get(). The helper is built on the
 * application context, so the shared instance does not hold on to whatever Activity or Service
 * asked for it.
 */
class RecDb private constructor(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "callrec.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number. Each
         * upgrade step there is gated on oldV so that it runs once.
         */
        private const val DB_VERSION = 3

        /**
         * Double-checked locking: a fast volatile read, then a second check inside synchronized,
         * so racing threads still end up with one instance.
         */
        @Volatile private var instance: RecDb? = null
        fun get(ctx: Context): RecDb = instance ?: synchronized(this) {
            instance ?: RecDb(ctx).also { instance = it }
        }

        /**
         * Keeps only digit characters, and null becomes an empty string. For example,
         * "010-1234-5678" gives "01012345678" and "+82 10" gives "8210".
         */
        fun digits(s: String?): String = s?.filter { it.isDigit() } ?: ""
    }

    /**
     * Runs on every open, before onCreate or onUpgrade. Write-ahead logging lets readers keep
     * going while a write is in progress.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA foreign_keys=ON")
    }

    /**
     * Only runs for a new database file, and it creates the full current schema directly. A fresh
     * install already has segments and storage_targets, so no upgrade steps apply to it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // 통화 1건 = 녹취파일 1개 단위 테이블
        db.execSQL(
            """CREATE TABLE calls (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    file_path TEXT NOT NULL UNIQUE,
    file_name TEXT NOT NULL,
    phone TEXT, contact_name TEXT,
    contact_type TEXT NOT NULL DEFAULT 'unknown',
    direction TEXT, called_at TEXT,
    duration_sec INTEGER NOT NULL DEFAULT 0,
    transcript TEXT, summary TEXT, summary_line TEXT, memo TEXT, speakers TEXT,
    segments TEXT,
    category TEXT, topic_tag TEXT,
    is_work INTEGER NOT NULL DEFAULT 1,
    lang TEXT, stream_path TEXT, audio_sha256 TEXT,
    status TEXT NOT NULL DEFAULT 'pending', error TEXT,
    precise_done INTEGER NOT NULL DEFAULT 0,
    synced_at TEXT,
    created_at TEXT NOT NULL DEFAULT (datetime('now'))
)"""
        )
        db.execSQL("CREATE INDEX idx_calls_phone ON calls(phone)")
        db.execSQL("CREATE INDEX idx_calls_called_at ON calls(called_at)")
        db.execSQL("CREATE INDEX idx_calls_category ON calls(category)")
        db.execSQL("CREATE INDEX idx_calls_iswork ON calls(is_work)")

        db.execSQL(
            """CREATE TABLE customers (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    customer_no TEXT, name TEXT NOT NULL,
    phone TEXT, mobile TEXT, extra_phones TEXT, email TEXT,
    company TEXT, business_no TEXT,
    address1 TEXT, address2 TEXT, postal_code TEXT,
    type TEXT NOT NULL DEFAULT 'individual',
    vip_level TEXT, notes TEXT, relation_summary TEXT,
    source TEXT DEFAULT 'phone',
    created_at TEXT NOT NULL DEFAULT (datetime('now')),
    updated_at TEXT NOT NULL DEFAULT (datetime('now'))
)"""
        )
        db.execSQL("CREATE INDEX idx_customers_phone ON customers(phone)")
        db.execSQL("CREATE INDEX idx_customers_mobile ON customers(mobile)")

        db.execSQL(
            """CREATE TABLE actions (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    call_id INTEGER NOT NULL,
    kind TEXT NOT NULL, title TEXT, due_at TEXT,
    status TEXT NOT NULL DEFAULT 'suggested',
    created_at TEXT NOT NULL DEFAULT (datetime('now'))
)"""
        )
        db.execSQL("CREATE INDEX idx_actions_call ON actions(call_id)")
        // key is the primary key, which is the conflict target that setSetting's ON CONFLICT(key)
        // upsert relies on.
        db.execSQL("CREATE TABLE app_settings (key TEXT PRIMARY KEY, value TEXT)")
        createStorageTargets(db)
    }

    /**
     * Upgrade steps are cumulative. A version-1 database runs both steps, while a version-2
     * database runs only the storage_targets step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // 기존 녹취 DB를 날리지 않고 필요한 컬럼·테이블만 보강한다.
        if (oldV < 2) runCatching { db.execSQL("ALTER TABLE calls ADD COLUMN segments TEXT") }
        // createStorageTargets uses IF NOT EXISTS and a guarded insert, so running it on a
        // database that already has the table changes nothing.
        if (oldV < 3) createStorageTargets(db)
    }

    private fun createStorageTargets(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS storage_targets (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    type TEXT NOT NULL,              -- local|webdav|sftp|ftp|gdrive
    label TEXT NOT NULL,
    enabled INTEGER NOT NULL DEFAULT 1,
    host TEXT, port INTEGER NOT NULL DEFAULT 0, base_path TEXT, username TEXT,
    secret_cipher TEXT, extra_json TEXT,
    last_status TEXT, last_at TEXT,
    created_at TEXT NOT NULL DEFAULT (datetime('now'))
)"""
        )
        // The NOT EXISTS guard adds the local row only when no row of type local exists, so
        // repeated calls never duplicate it. deleteStorageTarget refuses to remove that row.
        db.execSQL(
            "INSERT INTO storage_targets(type,label,enabled) " +
                "SELECT 'local','폰 로컬 저장',1 WHERE NOT EXISTS(SELECT 1 FROM storage_targets WHERE type='local')"
        )
    }

    // ── 녹취 ──

    /** 녹취파일 1건 등록. file_path 기준 중복이면 삽입을 무시하고 기존 행 id, 신규면 새 행 id(조회 실패 시 -1). */
    fun insertCall(
        filePath: String, fileName: String, phone: String?, contactName: String?,
        contactType: String, direction: String?, calledAt: String?, isWork: Boolean,
    ): Long {
        val db = writableDatabase
        val cv = ContentValues().apply {
            put("file_path", filePath); put("file_name", fileName)
            put("phone", phone); put("contact_name", contactName)
            put("contact_type", contactType); put("direction", direction)
            put("called_at", calledAt); put("is_work", if (isWork) 1 else 0)
        }
        // With CONFLICT_IGNORE, a duplicate file_path returns -1 instead of a row id. So the id is
        // always re-read by file_path, which covers both the new row and an existing one.
        db.insertWithOnConflict("calls", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        return db.rawQuery("SELECT id FROM calls WHERE file_path=?", arrayOf(filePath)).use {
            if (it.moveToFirst()) it.getLong(0) else -1
        }
    }

    /** 변환 결과 저장 → done. */
    fun updateResult(
        id: Long, transcript: String, summary: String, summaryLine: String?,
        speakers: String?, category: String?, topicTag: String?, lang: String?,
        durationSec: Long, segments: String? = null,
    ) {
        // Bind order must match the placeholders: category is ninth and id is last. COALESCE keeps
        // the stored category when null is passed, so a category set earlier by setCategory
        // survives. Any previous error text is cleared.
        writableDatabase.execSQL(
            "UPDATE calls SET transcript=?,summary=?,summary_line=?,speakers=?,segments=?,topic_tag=?," +
                "lang=?,duration_sec=?,status='done',error=NULL," +
                "category=COALESCE(?,category) WHERE id=?",
            arrayOf(transcript, summary, summaryLine, speakers, segments, topicTag, lang, durationSec, category, id)
        )
    }

    fun setError(id: Long, err: String) {
        writableDatabase.execSQL("UPDATE calls SET status='error', error=? WHERE id=?", arrayOf(err, id))
    }

    fun setCategory(id: Long, category: String?) {
        writableDatabase.execSQL("UPDATE calls SET category=? WHERE id=?", arrayOf(category, id))
    }

    fun setWork(id: Long, isWork: Boolean) {
        writableDatabase.execSQL("UPDATE calls SET is_work=? WHERE id=?", arrayOf(if (isWork) 1L else 0L, id))
    }

    fun callDisplayName(id: Long): String = readableDatabase.rawQuery(
        "SELECT contact_name, phone FROM calls WHERE id=?", arrayOf(id.toString())
    ).use { c ->
        if (c.moveToFirst()) {
            val nm = c.getString(0); val ph = c.getString(1)
            // Blank strings count as missing. The name wins, then the phone, then the fixed
            // unknown label, which is also returned when no row exists.
            nm?.takeIf { it.isNotBlank() } ?: ph?.takeIf { it.isNotBlank() } ?: "알 수 없음"
        } else "알 수 없음"
    }

    fun callFilePath(id: Long): String? = readableDatabase.rawQuery(
        "SELECT file_path FROM calls WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * On success the returned cursor is already positioned on the row and the caller must close
     * it. When no row exists, the cursor is closed here and null is returned.
     */
    fun callDetail(id: Long): Cursor? {
        val c = readableDatabase.rawQuery("SELECT * FROM calls WHERE id=?", arrayOf(id.toString()))
        return if (c.moveToFirst()) c else { c.close(); null }
    }

    fun setMemo(id: Long, memo: String?) {
        writableDatabase.execSQL("UPDATE calls SET memo=? WHERE id=?", arrayOf(memo, id))
    }

    fun setStreamPath(id: Long, path: String) {
        writableDatabase.execSQL("UPDATE calls SET stream_path=? WHERE id=?", arrayOf(path, id))
    }

    fun setAudioSha(id: Long, sha: String) {
        writableDatabase.execSQL("UPDATE calls SET audio_sha256=? WHERE id=?", arrayOf(sha, id))
    }

    fun streamPath(id: Long): String? = readableDatabase.rawQuery(
        "SELECT stream_path FROM calls WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /** 통화의 file_path를 스트림 경로로 바꾼다. 반영되었으면 true. */
    fun switchFilePathToStream(id: Long): Boolean {
        // The update is skipped when no stream path is stored. The SQL guard on stream_path
        // repeats that check at write time.
        val sp = streamPath(id) ?: return false
        writableDatabase.execSQL(
            "UPDATE calls SET file_path=? WHERE id=? AND stream_path IS NOT NULL",
            arrayOf(sp, id)
        )
        // execSQL reports no row count, so success is confirmed by reading file_path back. A
        // UNIQUE clash with another row's file_path throws from execSQL instead of returning
        // false; otherRowOwnsFilePath can be used to test for that first.
        return callFilePath(id) == sp
    }

    fun setFilePath(id: Long, path: String) {
        writableDatabase.execSQL("UPDATE calls SET file_path=? WHERE id=?", arrayOf(path, id))
    }

    /** OPUS 변환 후보 — 변환 완료이면서 stream_path가 없는 통화. 오래된 녹음부터. */
    fun opusCandidateIds(): List<Long> {
        // In SQLite an ascending sort puts NULL first, so rows with no called_at come out ahead of
        // the dated ones.
        val out = mutableListOf<Long>()
        readableDatabase.rawQuery(
            "SELECT id FROM calls WHERE status='done' AND stream_path IS NULL " +
                "ORDER BY called_at ASC, id ASC", null
        ).use { c -> while (c.moveToNext()) out.add(c.getLong(0)) }
        return out
    }

    /**
     * Uses the same filter as opusCandidateIds, so the count matches the length of that list.
     */
    fun opusCandidateCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM calls WHERE status='done' AND stream_path IS NULL", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** 동일 file_path를 가진 다른 행 존재 여부. */
    fun otherRowOwnsFilePath(id: Long, path: String): Boolean = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM calls WHERE file_path=? AND id<>?", arrayOf(path, id.toString())
    ).use { it.moveToFirst() && it.getInt(0) > 0 }

    /**
     * 같은 물리 파일을 가리키는 다른 행이 이미 있는지.
     * 경로 일치 또는 파일명(6자 이상)을 포함하는 file_path로 판단한다.
     */
    fun otherRowSharesPhysicalFile(id: Long, dataPath: String?, displayName: String?): Boolean {
        val db = readableDatabase
        if (!dataPath.isNullOrBlank()) {
            val hit = db.rawQuery(
                "SELECT COUNT(*) FROM calls WHERE id<>? AND (file_path=? OR file_path=?)",
                arrayOf(id.toString(), dataPath, "file://$dataPath")
            ).use { it.moveToFirst() && it.getInt(0) > 0 }
            if (hit) return true
        }
        // The substring test runs only when the exact-path test found nothing and the name has at
        // least 6 characters. This keeps very short names from matching unrelated paths.
        if (!displayName.isNullOrBlank() && displayName.length >= 6) {
            return db.rawQuery(
                "SELECT COUNT(*) FROM calls WHERE id<>? AND file_path LIKE ?",
                arrayOf(id.toString(), "%$displayName%")
            ).use { it.moveToFirst() && it.getInt(0) > 0 }
        }
        return false
    }

    /** 같은 전화번호로 걸/받은 다른 통화들 (자기 자신 제외, 최근 50건). */
    fun callsByPhone(phone: String, excludeId: Long): Cursor {
        val d = digits(phone)
        // With no digits, this returns an empty cursor rather than null, so callers can iterate
        // and close it the same way.
        if (d.isEmpty()) return readableDatabase.rawQuery("SELECT * FROM calls WHERE 0", null)
        // Only hyphens are stripped from the stored phone, and the match is a substring. For
        // example, the search "12345678" finds a stored "010-1234-5678" through "01012345678".
        return readableDatabase.rawQuery(
            "SELECT * FROM calls WHERE replace(coalesce(phone,''),'-','') LIKE ? AND id<>? " +
                "ORDER BY called_at DESC, id DESC LIMIT 50",
            arrayOf("%$d%", excludeId.toString())
        )
    }

    /** 후속 작업을 actions 테이블에 저장. */
    fun insertAction(callId: Long, kind: String, title: String, dueAt: String?) {
        val cv = ContentValues().apply {
            put("call_id", callId); put("kind", kind); put("title", title); put("due_at", dueAt)
        }
        // The new row id is discarded. status takes its default of 'suggested'.
        writableDatabase.insert("actions", null, cv)
    }

    /** 연락처 이름이 비어 있는 통화들. */
    fun callsMissingContact(): Cursor = readableDatabase.rawQuery(
        "SELECT id, file_path, phone, called_at FROM calls " +
            "WHERE contact_name IS NULL OR contact_name='' ORDER BY id DESC LIMIT 3000", null
    )

    fun setContact(id: Long, phone: String?, name: String?, direction: String?, calledAt: String?) {
        // contact_name is always overwritten, even with null, and contact_type follows it: a
        // non-null name gives known and null gives unknown. Phone, direction and called_at keep
        // their old values when null is passed.
        writableDatabase.execSQL(
            "UPDATE calls SET phone=COALESCE(?,phone), contact_name=?, contact_type=?, " +
                "direction=COALESCE(?,direction), called_at=COALESCE(?,called_at) WHERE id=?",
            arrayOf(phone, name, if (name != null) "known" else "unknown", direction, calledAt, id)
        )
    }

    /** 이미 DB에 등록된 녹취 경로들. */
    fun knownFilePaths(): Set<String> {
        // Returns every file path in memory at once, so a caller can test membership without a
        // query per file.
        val out = HashSet<String>()
        readableDatabase.rawQuery("SELECT file_path FROM calls", null)
            .use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    /** 변환 대기 id들. 오래된 것부터. */
    fun pendingIds(): List<Long> {
        val out = mutableListOf<Long>()
        readableDatabase.rawQuery(
            "SELECT id FROM calls WHERE status='pending' ORDER BY called_at ASC, id ASC", null
        ).use { c -> while (c.moveToNext()) out.add(c.getLong(0)) }
        return out
    }

    /** 조건별 통화 검색 */
    fun searchAdvanced(
        phone: String?, name: String?, content: String?,
        dateFrom: String?, dateTo: String?, category: String?, isWork: Boolean?,
    ): Cursor {
        // wheres and args grow in lockstep. Each condition's placeholders are appended together
        // with their values, in the same order.
        val wheres = ArrayList<String>(); val args = ArrayList<String>()
        // The stored phone has hyphens removed and the input is reduced to digits. Input with no
        // digits becomes the pattern "%%", which matches any non-null phone.
        if (!phone.isNullOrBlank()) { wheres.add("replace(c.phone,'-','') LIKE ?"); args.add("%${digits(phone)}%") }
        if (!name.isNullOrBlank()) { wheres.add("c.contact_name LIKE ?"); args.add("%$name%") }
        if (!category.isNullOrBlank()) { wheres.add("c.category = ?"); args.add(category) }
        if (!dateFrom.isNullOrBlank()) { wheres.add("c.called_at >= ?"); args.add(dateFrom) }
        // called_at is compared as text. The suffix lets a date-only upper bound include times
        // later that day when called_at stores a date, then 'T', then a time.
        if (!dateTo.isNullOrBlank()) { wheres.add("c.called_at <= ?"); args.add(dateTo + "T23:59:59") }
        if (isWork != null) { wheres.add("c.is_work = ?"); args.add(if (isWork) "1" else "0") }
        if (!content.isNullOrBlank()) {
            val like = "%${content.trim()}%"
            wheres.add(
                "(c.transcript LIKE ? OR c.summary LIKE ? OR c.memo LIKE ? " +
                    "OR c.contact_name LIKE ? OR c.topic_tag LIKE ?)"
            )
            // The content condition has five placeholders, so the same pattern is bound five
            // times.
            repeat(5) { args.add(like) }
        }
        val whereSql = if (wheres.isEmpty()) "" else "WHERE " + wheres.joinToString(" AND ")
        // With no filters, whereSql is empty and the query returns the newest 500 calls.
        val sql = "SELECT c.* FROM calls c $whereSql ORDER BY c.called_at DESC, c.id DESC LIMIT 500"
        return readableDatabase.rawQuery(sql, args.toTypedArray())
    }

    // ── 고객 ──

    fun customerByPhone(phone: String): Cursor? {
        // With no digits in the input, there is nothing to match, and null is returned without
        // running a query.
        val d = digits(phone)
        if (d.isEmpty()) return null
        val c = readableDatabase.rawQuery(
            """SELECT * FROM customers
WHERE replace(coalesce(phone,''),'-','') LIKE ?
   OR replace(coalesce(mobile,''),'-','') LIKE ?
   OR replace(coalesce(extra_phones,''),'-','') LIKE ?
LIMIT 1""",
            arrayOf("%$d%", "%$d%", "%$d%")
        )
        // LIMIT 1 with no ORDER BY means that when several customers match, which one comes back
        // is not defined. The caller closes the returned cursor.
        return if (c.moveToFirst()) c else { c.close(); null }
    }

    // ── 다중 저장처(WebDAV/SFTP/FTP/Google Drive) ──

    fun storageTargets(): List<StorageTarget> {
        val out = mutableListOf<StorageTarget>()
        readableDatabase.rawQuery("SELECT * FROM storage_targets ORDER BY id ASC", null)
            .use { c -> while (c.moveToNext()) out.add(StorageTarget.from(c)) }
        return out
    }

    /**
     * Leaves out the local row and disabled targets, so only remote destinations remain.
     */
    fun activeUploadTargets(): List<StorageTarget> =
        storageTargets().filter { it.enabled && it.type != "local" }

    fun storageTarget(id: Long): StorageTarget? = readableDatabase.rawQuery(
        "SELECT * FROM storage_targets WHERE id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) StorageTarget.from(it) else null }

    fun upsertStorageTarget(t: StorageTarget): Long {
        val cv = ContentValues().apply {
            put("type", t.type); put("label", t.label); put("enabled", if (t.enabled) 1 else 0)
            put("host", t.host); put("port", t.port); put("base_path", t.basePath)
            put("username", t.username); put("secret_cipher", t.secretCipher); put("extra_json", t.extraJson)
        }
        // A positive id updates that row in place and returns the same id. Otherwise a new row is
        // inserted, and insert returns its id or -1 on failure. last_status and last_at are not
        // touched here.
        return if (t.id > 0) {
            writableDatabase.update("storage_targets", cv, "id=?", arrayOf(t.id.toString())); t.id
        } else {
            writableDatabase.insert("storage_targets", null, cv)
        }
    }

    fun deleteStorageTarget(id: Long) { // 로컬(폰 저장)은 삭제 불가
        // The type guard means the built-in local row can never be deleted through this method.
        writableDatabase.execSQL("DELETE FROM storage_targets WHERE id=? AND type<>'local'", arrayOf(id))
    }

    fun setStorageEnabled(id: Long, enabled: Boolean) {
        writableDatabase.execSQL("UPDATE storage_targets SET enabled=? WHERE id=?", arrayOf(if (enabled) 1L else 0L, id))
    }

    fun setStorageStatus(id: Long, status: String) {
        // last_at comes from SQLite's datetime('now'), which is UTC.
        writableDatabase.execSQL(
            "UPDATE storage_targets SET last_status=?, last_at=datetime('now') WHERE id=?",
            arrayOf(status, id)
        )
    }

    // ── 설정 ──

    fun setSetting(key: String, value: String) {
        // value is bound twice, once for the insert and once for the update branch taken when the
        // key already exists.
        writableDatabase.execSQL(
            "INSERT INTO app_settings(key,value) VALUES(?,?) ON CONFLICT(key) DO UPDATE SET value=?",
            arrayOf(key, value, value)
        )
    }

    /**
     * Returns null when the key has never been set.
     */
    fun getSetting(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM app_settings WHERE key=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }
}
