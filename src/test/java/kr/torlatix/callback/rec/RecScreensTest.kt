/*
 * Robolectric tests drive each recording-manager screen through its activity and check the results
 * in RecDb rows, the settings table, WorkManager's unique work and the intents the activity
 * starts. Before each test RecTestEnv gives a new database and a WorkManager that runs its tasks
 * inline, and after each test it resets those singletons. Fake content providers on the shadow
 * content resolver stand in for media, call log, contacts and a document tree. models() makes the
 * model files present. Work that finishes off the main thread is awaited with until, which pumps
 * the main looper and polls.
 */
package kr.torlatix.callback.rec

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kr.torlatix.callback.R
import kr.torlatix.callback.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The recording manager's screens, each job through its activity. */
@RunWith(RobolectricTestRunner::class)
class RecScreensTest {
    /**
     * Shared application context; the database itself is replaced before every test.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Assigned in fresh() before each test, so no property initialiser or other field may read it.
     */
    private lateinit var db: RecDb

    @Before
    fun fresh() {
        // Closes any earlier RecDb singleton, installs a WorkManager whose executor runs tasks
        // inline, and returns a RecDb bound to ctx.
        db = RecTestEnv.fresh(ctx)
        // a model download started by a screen finds no server (nothing outside is called)
        Store.setS(ctx, "url_models", "http://127.0.0.1:1")
    }

    @After
    fun done() {
        // Resets RecDb, both engines and the WorkManager instances, so a test that swapped an
        // engine leaves nothing behind.
        RecTestEnv.done()
    }

    /**
     * RandomAccessFile.setLength extends each file to its size without writing data, so both model
     * files appear at full size at once; without them the process and run-now actions start
     * nothing (see the schedule test).
     */
    private fun models() = listOf(ModelManager.whisperFile(ctx) to 300_000_001L, ModelManager.gemmaFile(ctx) to 2_000_000_001L)
        .forEach { (f, n) -> RandomAccessFile(f, "rw").use { it.setLength(n) } }

    /**
     * setup() takes the activity through create, start and resume; without an explicit intent it
     * gets one that targets the class itself.
     */
    private fun <A : Activity> start(c: Class<A>, i: Intent? = null): A =
        Robolectric.buildActivity(c, i ?: Intent(ctx, c)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Pops the next started activity from the shadow's queue, so each call consumes one intent and
     * gives null once the queue is empty.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    /**
     * Keeps popping started services, skipping any that are not ProcessService; if the queue runs
     * dry the sequence ends and first() throws, which fails the test.
     */
    private fun service() = generateSequence { shadowOf(ctx).nextStartedService }
        .first { it.component?.className == ProcessService::class.java.name }
    /**
     * get() blocks on the future, which is already done here because RecTestEnv's executor runs
     * tasks inline.
     */
    private fun work(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()
    /**
     * Reads one column of one calls row as a string, so integers come back as text such as "0"; an
     * unknown id makes getString throw because moveToFirst's result is ignored.
     */
    private fun col(id: Long, c: String) =
        db.readableDatabase.rawQuery("SELECT $c FROM calls WHERE id=?", arrayOf("$id")).use { it.moveToFirst(); it.getString(0) }

    /**
     * Up to 200 rounds with a 25 ms sleep, about 5 s in all; the main looper is idled before each
     * check so UI updates posted by background work land first.
     */
    private fun until(ok: () -> Boolean) {
        // Returning from inside repeat leaves until as soon as the condition holds.
        repeat(200) { ShadowLooper.idleMainLooper(); if (ok()) return; Thread.sleep(25) }
        fail("timed out")
    }

    /** A content provider answering every query from [rows] (columns as the caller projects them). */
    private fun provider(authority: String, rows: (Uri) -> List<Map<String, Any?>>) =
        ShadowContentResolver.registerProviderInternal(authority, object : ContentProvider() {
            override fun onCreate() = true
            // Selection, arguments and sort order are ignored. Columns are the projection, else
            // the first row's keys, else just _id, and a row lacking a column puts null there.
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
                val r = rows(u)
                val cols = p ?: r.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
                return MatrixCursor(cols).apply { r.forEach { m -> addRow(cols.map { m[it] }) } }
            }
            // The remaining operations change nothing and report nothing, since the screens only
            // query.
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })

    @Test
    fun firstLaunchDisclosureThenPermissionsAndSetup() {
        // No models exist yet, so launching queues the model download and opens setup once,
        // recording setup_prompted.
        val a = start(RecMainActivity::class.java)
        // no models yet: the download is queued and setup opens once
        assertEquals("1", db.getSetting("setup_prompted"))
        assertEquals(RecSetupActivity::class.java.name, a.next().component?.className)
        assertEquals(1, work(ModelDownloadWorker.UNIQUE).size)
        // The disclosure dialog shows on first launch; accepting it records disclosure_shown and
        // leads to the permission request.
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dlg.isShowing)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work the click posted run before the setting and the permission request are
        // checked.
        ShadowLooper.idleMainLooper()
        assertEquals("1", db.getSetting("disclosure_shown"))
        assertTrue(Manifest.permission.READ_CALL_LOG in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun scanRegistersMediaStoreAndFolderRecordings() {
        // Modification time in seconds; the call log date is in milliseconds, 60 000 ms before mod
        // * 1000, so the logged call sits a minute before the file was last modified.
        val mod = 1_704_160_000L
        // Of the two media rows, only the one under a call-recording folder is expected to become
        // a call; the Music file is not counted in the status or the list.
        provider("media") { listOf(
            mapOf("_id" to 7L, "_display_name" to "통화 01012345678.m4a", "relative_path" to "Recordings/Call/", "date_modified" to mod),
            mapOf("_id" to 8L, "_display_name" to "song.mp3", "relative_path" to "Music/", "date_modified" to mod)) }
        // Call log type 1 is an incoming call, which becomes direction "in" on the matched media
        // row.
        provider("call_log") { listOf(mapOf("number" to "010-1234-5678", "name" to null,
            "date" to mod * 1000 - 60_000, "duration" to 55L, "type" to 1)) }
        // Matches a lookup only when the digits of its last path segment are the recording's
        // number, so dashes in the logged number do not matter.
        provider("com.android.contacts") { u ->
            if (u.lastPathSegment!!.filter(Char::isDigit) == "01012345678") listOf(mapOf("display_name" to "홍길동")) else emptyList() }
        // A query on the children path lists one document; any other query returns that document's
        // metadata.
        provider("rec.docs") { u ->
            if (u.path!!.endsWith("/children")) listOf(mapOf("document_id" to "root/a"))
            else listOf(mapOf("mime_type" to "audio/mp4", "_display_name" to "녹음 20240102030405_01099998888.m4a", "last_modified" to 0L)) }
        // With a tree URI saved, the scan walks this folder as well as the media store.
        db.setSetting("recordings_tree_uri", "content://rec.docs/tree/root")
        // Set in advance so the disclosure dialog does not open over the screen.
        db.setSetting("disclosure_shown", "1")
        // An existing call with a number but no contact name; the scan's contact pass fills it in,
        // which is the one enrichment counted in the status.
        val old = db.insertCall("file:///old.m4a", "old.m4a", "01012345678", null, "unknown", null, null, true)

        val a = start(RecMainActivity::class.java)
        a.click(R.id.btn_scan)
        // The status ends with an ellipsis while scanning, so waiting for it to stop ending that
        // way waits for the scan.
        until { !a.text(R.id.tv_status).endsWith("…") }
        assertEquals("신규 통화 2건 가져옴 · 연락처 1건 보강\n감지된 녹음 폴더: Call(1)", a.text(R.id.tv_status))
        val media = db.pendingIds().first { col(it, "file_path") == "content://media/external/audio/media/7" }
        assertEquals("홍길동", col(media, "contact_name"))
        assertEquals("in", col(media, "direction"))
        assertEquals("홍길동", col(old, "contact_name"))
        // the folder file's compact timestamp is its date, not its number
        val folder = db.pendingIds().first { col(it, "file_path")!!.startsWith("content://rec.docs/") }
        // The digits after the underscore become the dashed phone number, and the compact
        // timestamp becomes called_at with dashes, colons and a T.
        assertEquals("010-9999-8888" to "2024-01-02T03:04:05", col(folder, "phone") to col(folder, "called_at"))
        // Three rows: the old call plus the two new ones.
        assertEquals(3, a.findViewById<LinearLayout>(R.id.list_container).childCount)
    }

    @Test
    fun scanFailureAsksForPermissions() {
        // Every media query throws SecurityException, so the scan fails and the screen asks for
        // permissions.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                throw SecurityException("no READ_MEDIA_AUDIO")
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        db.setSetting("disclosure_shown", "1")
        val a = start(RecMainActivity::class.java)
        a.click(R.id.btn_scan)
        until { !a.text(R.id.tv_status).endsWith("…") }
        assertEquals("찾기 실패 — 권한을 확인하세요", a.text(R.id.tv_status))
    }

    @Test
    fun searchAndCategoryFilter() {
        db.setSetting("disclosure_shown", "1")
        // Two calls with different summaries and categories, so a search and a category filter
        // each match exactly one.
        val ship = db.insertCall("file:///1.m4a", "1.m4a", "0101", "가", "known", "in", "2024-01-01T10:00:00", true)
        db.updateResult(ship, "배송 문의 드립니다", "", "배송 문의", null, "delivery", null, null, 0L)
        val deal = db.insertCall("file:///2.m4a", "2.m4a", "0102", "나", "known", "in", "2024-01-02T10:00:00", true)
        db.updateResult(deal, "계약서 검토 부탁", "", "계약 검토", null, "contract", null, null, 0L)
        val a = start(RecMainActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.list_container)
        assertEquals(2, list.childCount)
        a.findViewById<EditText>(R.id.et_search).setText("계약")
        // Advancing the main looper by 300 ms runs the filter the text change scheduled; idling
        // alone would not run messages posted for later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1, list.childCount)
        list.getChildAt(0).performClick()
        // A row click opens the call's detail with its id in call_id.
        assertEquals(deal, a.next().getLongExtra("call_id", -1))
        a.findViewById<EditText>(R.id.et_search).setText("")
        // The spinner's positions are offset by one from CATEGORIES, so the delivery entry sits at
        // its index plus one.
        a.findViewById<Spinner>(R.id.sp_category).setSelection(1 + RecConfig.CATEGORIES.indexOfFirst { it.code == "delivery" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1, list.childCount)
        list.getChildAt(0).performClick()
        assertEquals(ship, a.next().getLongExtra("call_id", -1))
    }

    @Test
    fun processStartsServiceAndConsole() {
        db.setSetting("disclosure_shown", "1")
        models()
        val a = start(RecMainActivity::class.java)
        // With the disclosure shown and models present, process starts ProcessService and then
        // opens the console.
        a.click(R.id.btn_process)
        service()
        assertEquals(RecProcessActivity::class.java.name, a.next().component?.className)
    }

    @Test
    fun detailSubtitlesCategoryMemoShareAndReprocess() {
        // A 100-byte file holding bytes 0 to 99, whose SHA-256 is later expected in the shared
        // document.
        val audio = File(ctx.cacheDir, "c.m4a").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        val uri = Uri.fromFile(audio).toString()
        // ShadowMediaPlayer needs media info for this source to prepare; 65 000 ms is shown as
        // 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(65_000, 0))
        // An earlier call with the same phone number, which appears in the previous-calls box.
        val prev = db.insertCall("file:///p.m4a", "p.m4a", "010-1111-2222", "김", "known", "in", "2024-01-01T10:00:00", true)
        val id = db.insertCall(uri, "c.m4a", "010-1111-2222", "김", "known", "in", "2024-01-02T10:00:00", true)
        // Segments are start ms, end ms and text, tab-separated, one per line; 61 000 ms is
        // printed as [01:01] in the shared document.
        db.updateResult(id, "안녕하세요 네 반갑습니다", "", null, null, null, null, null, 0L, "0\t1500\t안녕하세요\n61000\t63000\t네 반갑습니다")
        db.setStreamPath(id, File(ctx.filesDir, "opus/c$id.opus").path)
        val a = start(RecDetailActivity::class.java, Intent(ctx, RecDetailActivity::class.java).putExtra("call_id", id))
        // Lets the detail's loading finish before its views are read.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.d_sub_box).visibility)
        assertEquals("안녕하세요", a.text(R.id.d_sub_2))
        assertEquals("네 반갑습니다", a.text(R.id.d_sub_3))
        assertEquals("안녕하세요 네 반갑습니다", a.text(R.id.d_transcript))
        // Position 0 ms over a 65 000 ms duration reads 0:00 / 1:05.
        assertEquals("0:00 / 1:05", a.text(R.id.d_time))
        // One step up raises the speed from 1.00x to 1.05x.
        a.click(R.id.d_spd_up)
        assertEquals("1.05x", a.text(R.id.d_speed))
        a.click(R.id.d_delete_original)
        with(ShadowDialog.getLatestDialog() as AlertDialog) {
            assertEquals("삭제", getButton(AlertDialog.BUTTON_POSITIVE).text)
            // The deletion is cancelled, so the audio file is still there for the hash below.
            getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        }

        a.findViewById<Spinner>(R.id.d_category).setSelection(1 + RecConfig.CATEGORIES.indexOfFirst { it.code == "family" })
        ShadowLooper.idleMainLooper()
        // Choosing family stores its code and clears is_work to 0.
        assertEquals("family", col(id, "category"))
        assertEquals("0", col(id, "is_work"))
        a.findViewById<EditText>(R.id.d_memo).setText("다시 전화")
        a.click(R.id.d_memo_save)
        assertEquals("다시 전화", col(id, "memo"))

        // The first previous-call row opens that call's detail.
        a.findViewById<LinearLayout>(R.id.d_prev_box).getChildAt(0).performClick()
        assertEquals(prev, a.next().getLongExtra("call_id", -1))

        a.click(R.id.d_doc_share)
        var chooser: Intent? = null
        // The share document is built off the main thread, so the chooser intent is awaited.
        until { shadowOf(a).nextStartedActivity?.also { chooser = it } != null }
        // The chooser wraps the share intent in EXTRA_INTENT, and the document is its EXTRA_TEXT.
        val doc = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Lowercase hex with two digits per byte, matching the document's SHA-256 line.
        val sha = MessageDigest.getInstance("SHA-256").digest(audio.readBytes()).joinToString("") { "%02x".format(it) }
        assertTrue(doc, "SHA-256  : $sha\n" in doc && "[00:00] 안녕하세요\n[01:01] 네 반갑습니다\n" in doc)

        models()
        a.click(R.id.d_process)
        // Reprocessing sends only this call's id to ProcessService.
        assertEquals(listOf(id), service().getLongArrayExtra(ProcessService.EXTRA_IDS)!!.toList())
        assertEquals(RecProcessActivity::class.java.name, a.next().component?.className)
    }

    @Test
    fun consoleFollowsServiceRunAndStop() {
        val a = start(RecProcessActivity::class.java)
        // With no level saved the tuning level reads 1.
        assertEquals(1, RecTuning.level(ctx)) // unset = 균형
        // ProcessState is shared state the console watches; finish() clears it before the real run
        // below.
        ProcessState.begin(2)
        ShadowLooper.idleMainLooper()
        assertEquals("큐 진행  0 / 2  (처리 중)", a.text(R.id.p_queue))
        assertEquals(2, a.findViewById<ProgressBar>(R.id.p_pb_queue).max)
        ProcessState.finish()

        val one = db.insertCall("file:///1.m4a", "1.m4a", "0101", "홍길동", "known", "in", "2024-01-01T10:00:00", true)
        val two = db.insertCall("file:///2.m4a", "2.m4a", "0102", "김철수", "known", "in", "2024-01-02T10:00:00", true)
        // the engine asks to stop during the first call: the second stays pending
        RecEngines.setStt(object : SttEngine {
            override val name = "test"
            override val installed = true
            override fun transcribe(ctx: Context, audioUri: String, progress: ProgressSink?): SttResult {
                progress?.stt(100)
                ProcessService.stop(ctx)
                return SttResult("안녕하세요", listOf(Seg(0, 900, "안녕하세요")))
            }
        })
        // No summary engine, so only the transcript and its segments are stored.
        RecEngines.summary = NotInstalledSummary
        // create() and startCommand() run the service's lifecycle directly with both ids.
        Robolectric.buildService(ProcessService::class.java, Intent().putExtra(ProcessService.EXTRA_IDS, longArrayOf(one, two)))
            .create().startCommand(0, 1)
        // Waits for the run to stop and for the first call's result to be saved.
        until { !ProcessState.running && col(one, "status") == "done" }
        assertEquals("0\t900\t안녕하세요", col(one, "segments"))
        assertEquals("pending", col(two, "status"))
        // The console keeps the last queue state: one of two done.
        assertEquals("큐 진행  1 / 2  (완료)", a.text(R.id.p_queue))
        assertTrue(a.text(R.id.p_log).contains("처리 시작 (2건)\n[1/2] 홍길동"))
    }

    @Test
    fun setupQueuesDownloadAndShowsProgress() {
        val a = start(RecSetupActivity::class.java)
        // The go button queues the model download as unique work.
        a.click(R.id.btn_setup_go)
        assertEquals(1, work(ModelDownloadWorker.UNIQUE).size)
        // the worker's progress Data {label, pct}
        RecSetupActivity::class.java.getDeclaredMethod("render", WorkInfo::class.java).apply { isAccessible = true }
            .invoke(a, WorkInfo(UUID.randomUUID(), WorkInfo.State.RUNNING, Data.EMPTY, emptyList(),
                workDataOf("label" to "음성인식", "pct" to 42), 0))
        // pct becomes the bar's progress, and label leads the status text.
        assertEquals(42, a.findViewById<ProgressBar>(R.id.pb_setup).progress)
        assertEquals("음성인식 다운로드 중… 42%", a.text(R.id.tv_setup_status))
    }

    @Test
    fun hubRowsAndFolderPick() {
        val a = start(SettingsHubActivity::class.java)
        // Each hub row opens its screen; next() consumes one started activity per row.
        for ((row, cls) in listOf(R.id.s_models to RecSetupActivity::class.java, R.id.s_opus to RecSettingsActivity::class.java,
                R.id.s_storage to StorageTargetsActivity::class.java, R.id.s_bg to BackgroundScheduleActivity::class.java)) {
            a.click(row)
            assertEquals(cls.name, a.next().component?.className)
        }
        a.click(R.id.s_folder)
        // Choosing a folder starts a document-tree pick for a result.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACall")
        // Returning a tree saves its URI and switches source_mode to manual.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), db.getSetting("recordings_tree_uri"))
        assertEquals("manual", db.getSetting("source_mode"))
        assertEquals("직접 지정됨 · 자동 감지도 함께 동작", a.text(R.id.s_folder_sub))
    }

    @Test
    fun opusSettingsSavedAndBatchRuns() {
        val a = start(RecSettingsActivity::class.java)
        // The click turns OPUS off, stored as "0".
        a.click(R.id.s_enabled)
        assertEquals("0", db.getSetting("opus_enabled"))
        a.click(R.id.br32)
        assertEquals("32", db.getSetting("opus_bitrate"))
        // Deleting originals needs confirmation; accepting stores "1".
        a.click(R.id.s_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1", db.getSetting("opus_delete_original"))
        a.click(R.id.b_batch)
        // The batch runs in the background; with no calls in the database it saves none.
        until { a.text(R.id.t_batch_status) == "일괄 변환 완료 — 0건 저장" }
    }

    @Test
    fun scheduleSavesPeriodicWorkAndRunsNow() {
        val a = start(BackgroundScheduleActivity::class.java)
        a.findViewById<Switch>(R.id.bg_enabled).isChecked = true
        a.findViewById<Switch>(R.id.bg_wifi).isChecked = true
        val interval = a.findViewById<EditText>(R.id.bg_interval)
        interval.setText("12")
        a.click(R.id.bg_save)
        // Saving stores the switches and the interval hours.
        assertEquals("1", db.getSetting("bg_enabled"))
        assertEquals("12", db.getSetting("bg_interval_hours"))
        // a second save replaces the periodic work with the new interval
        interval.setText("24")
        a.click(R.id.bg_save)
        // After the second save exactly one periodic work item is enqueued, and its WorkSpec is
        // read from WorkManager's database to check the interval.
        val info = work(RecScheduler.UNIQUE).single { it.state == WorkInfo.State.ENQUEUED }
        val spec = WorkManagerImpl.getInstance(ctx).workDatabase.workSpecDao().getWorkSpec(info.id.toString())
        assertEquals(TimeUnit.HOURS.toMillis(24), spec.intervalDuration)
        with(spec.constraints) {
            // Charging, idle and battery-not-low are set, and the Wi-Fi switch maps to an
            // unmetered network.
            assertTrue(requiresCharging() && requiresDeviceIdle() && requiresBatteryNotLow())
            assertEquals(NetworkType.UNMETERED, requiredNetworkType)
        }
        a.click(R.id.bg_run_now)
        // Without model files, run now enqueues nothing; once they exist it enqueues one unique
        // job.
        assertTrue(work("rec_run_now").isEmpty())
        models()
        a.click(R.id.bg_run_now)
        assertEquals(1, work("rec_run_now").size)
    }
}
