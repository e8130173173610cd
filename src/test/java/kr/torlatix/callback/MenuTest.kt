/*
 * Drives the menu screen under Robolectric through its history, file backup, language and
 * automatic backup features, and checks what each writes to the app's store or to files. Document
 * pickers are answered by taking the activity's next started-for-result intent, checking its
 * action and feeding back a file or tree URI. FakeTree is registered as a content provider so that
 * the folder case has a writable tree behind it. Each test opens a fresh screen and uses the
 * inherited ScreenDriver helpers, and `idle()` runs the main looper after each result so the
 * screen's handlers finish before the asserts.
 */
package kr.torlatix.callback

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.widget.Switch
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A one-folder documents tree, as a device's documents provider serves a picked folder. */
class FakeTree : ContentProvider() {
    /**
     * Lazy because `context` is attached only after the provider is set up; every document of the
     * tree is a plain file in this one cache folder, named by its document id.
     */
    val dir: File by lazy { File(context!!.cacheDir, "tree").apply { mkdirs() } }
    override fun onCreate() = true
    /**
     * Serves both the tree's child listing and single-document lookups: a URI ending in `children`
     * lists every file in `dir` as ids, and any other URI yields one row whose id is its last path
     * segment.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): MatrixCursor {
        // With no projection given, only the id column is returned.
        val cols = p ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
        val ids = if (uri.lastPathSegment == "children") dir.list()!!.toList() else listOf(uri.lastPathSegment!!)
        return MatrixCursor(cols).apply {
            // Each requested column is filled by name: the id `root` is reported as a directory
            // and every other id as JSON, the flags claim create and write support, and any other
            // column, display name included, echoes the id.
            for (id in ids) addRow(cols.map { when (it) {
                Document.COLUMN_MIME_TYPE -> if (id == "root") Document.MIME_TYPE_DIR else "application/json"
                Document.COLUMN_FLAGS -> Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_WRITE
                else -> id } }.toTypedArray())
        }
    }
    /**
     * Treats every call as document creation whatever the method: it makes an empty file named by
     * the extras' display name and answers with a document URI built under the parent tree URI, so
     * a later `openFile` on that URI lands on the same file.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
        File(dir, name).createNewFile()
        val parent = extras.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, name)) }
    }
    /**
     * The mode string is parsed into ParcelFileDescriptor flags, and the file is looked up by the
     * URI's last segment.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MenuTest : ScreenDriver() {
    /**
     * Builds MenuActivity through setup(), which takes it to the resumed state, and returns the
     * live instance.
     */
    private fun open(): MenuActivity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
    /** Answers the document picker the screen just opened with [uri]. */
    private fun answer(a: Activity, uri: Uri, action: String) {
        val sa = shadowOf(a)
        // Consumes the pending picker request, so each call answers exactly one tap; asserting the
        // action catches a tap that opened the wrong kind of picker.
        val req = sa.nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        // The picked URI goes back as the result's data, then the looper runs so the screen's
        // result handler finishes before the caller asserts.
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    @Test
    fun historyShownExportedAndCleared() {
        // One entry is logged before the screen opens, so the history dialog has a number to show.
        History.log(app, "missed", "010-5555-6666")
        val a = open()
        tap(a, s(R.string.history_view))
        assertTrue(shadowOf(dialog()).message.contains("010-5555-6666"))
        val csv = File(app.cacheDir, "h.csv")
        tap(a, s(R.string.history_export)); answer(a, Uri.fromFile(csv), Intent.ACTION_CREATE_DOCUMENT)
        val text = csv.readText()
        // The exported CSV must begin with the Unicode byte order mark and contain the logged
        // number.
        assertTrue(text.startsWith("\uFEFF") && text.contains("010-5555-6666"))
        // Clearing asks for confirmation, which `ok()` accepts before the count is checked.
        tap(a, s(R.string.history_clear)); ok()
        assertEquals(0, History.count(app))
    }

    @Test
    fun fileBackupRestoredIntoFreshStore() {
        Store.setS(app, "msg_footer", "감사합니다")
        val a = open()
        val f = File(app.cacheDir, "b.json")
        tap(a, s(R.string.menu_file_backup)); answer(a, Uri.fromFile(f), Intent.ACTION_CREATE_DOCUMENT)
        assertEquals("감사합니다", JSONObject(f.readText()).getString("msg_footer"))
        // Wiping the preferences between backup and restore proves that the value comes back from
        // the file and not from what was left in the store.
        Store.sp(app).edit().clear().commit()
        tap(a, s(R.string.menu_file_restore)); answer(a, Uri.fromFile(f), Intent.ACTION_OPEN_DOCUMENT)
        assertEquals("감사합니다", Store.s(app, "msg_footer"))
        assertEquals(s(R.string.restore_done), toast())
    }

    @Test
    fun languageSavedAndAppRestarted() {
        val a = open()
        tap(a, s(R.string.menu_language))
        // The dialog's items sit one place after their LANGS index, so if `en` is at LANGS index
        // 2, item 3 is clicked.
        shadowOf(dialog()).clickOnItem(1 + LocaleManager.LANGS.indexOfFirst { it.first == "en" }); idle()
        assertEquals("en", Store.s(app, "app_lang"))
        // Changing the language starts MainActivity and finishes the menu.
        assertEquals("kr.torlatix.callback.MainActivity", shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        // the restarted screens read values-en; 한국어 brings the Korean texts back
        fun shows(a: Activity, t: String) = views(a.window.decorView).any { it is TextView && it.text.toString() == t }
        // Activities built after the change read the English resources, so their texts are matched
        // in English.
        assertTrue(shows(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "Missed calls"))
        assertTrue(shows(Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("section", "missed")).setup().get(), "Auto send"))
        // The switch back starts from an English menu, so its row is found by its English label,
        // and a menu opened afterwards shows the Korean label again.
        val en = open()
        tap(en, "Language")
        shadowOf(dialog()).clickOnItem(1 + LocaleManager.LANGS.indexOfFirst { it.first == "ko" }); idle()
        assertTrue(shows(open(), "언어"))
    }

    @Test
    fun autoBackupWritesIntoPickedFolder() {
        // The provider is registered under the authority `test.tree`, which the tree URI handed to
        // the picker below also names.
        val tree = Robolectric.setupContentProvider(FakeTree::class.java, "test.tree")
        val a = open()
        // The first Switch found in the view tree is tapped; it turns on automatic backup and
        // opens the folder picker.
        a.window.decorView.let { views(it) }.filterIsInstance<Switch>().first().performClick(); idle()
        answer(a, DocumentsContract.buildTreeDocumentUri("test.tree", "root"), Intent.ACTION_OPEN_DOCUMENT_TREE)
        val f = File(tree.dir, "callback-405-autobackup.json")
        // The backup is written off the main thread, so the timestamp is polled for up to about
        // five seconds (51 tries, 100 ms apart) before the assert.
        for (i in 0..50) if (Store.s(app, "autobackup_last_at").isEmpty()) Thread.sleep(100)
        assertTrue(Store.s(app, "autobackup_last_at").isNotEmpty())
        assertTrue(Store.b(app, "autobackup_enabled"))
        // The file holds the store's JSON export, recognised by its `_meta` key.
        assertTrue(JSONObject(f.readText()).has("_meta"))
    }
}
