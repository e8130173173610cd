/*
 * Tests each section of ListActivity by driving its add, edit, pick and delete dialogs through
 * ScreenDriver, then reading the stored lists back through Db. FakeProvider stands in for the
 * device's contacts provider and photo picker. The same class is registered under test.img for
 * image picks and, in the group test, under the contacts authority. ScreenDriver finds views by
 * text, climbs to the clickable ancestor and fills the latest dialog's fields in order. It idles
 * the main looper after every click so posted work finishes before assertions.
 */
package kr.torlatix.callback

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Answers the contacts query and serves one PNG, as the device's contacts provider and photo picker do. */
class FakeProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores projection, selection and order and returns the same three rows; the first two share
     * the same digits under different names, which the group import must collapse.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
            addRow(arrayOf("김민수", "010-1111-2222")); addRow(arrayOf("김민수2", "01011112222")); addRow(arrayOf("박지연", "010-3333-4444"))
        }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Each open rewrites p.png in the cache directory with six fixed bytes and hands it out
     * read-only; the tests only check that the copied file is not empty.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "p.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2)) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Drives the screens through their views and dialogs as a user would. */
open class ScreenDriver {
    val app: Context = RuntimeEnvironment.getApplication()
    fun s(id: Int, vararg a: Any): String = app.getString(id, *a)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    fun tap(root: View, text: String) {
        var v = views(root).first { it is TextView && it.text.toString() == text }
        // Climbs from the matched text to the nearest ancestor with a click listener; leaving the
        // view tree without one makes the cast throw.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); idle()
    }
    fun tap(a: Activity, text: String) = tap(a.window.decorView, text)
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    fun ok(d: AlertDialog = dialog()) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /** Types into the latest dialog's fields in order and presses its positive button. */
    fun fill(vararg t: String) {
        // Fields are filled in view-tree order; more texts than fields throws.
        val ets = views(dialog().window!!.decorView).filterIsInstance<EditText>()
        t.forEachIndexed { i, x -> ets[i].setText(x) }
        ok()
    }
    /** Picks the item of the latest list dialog that starts with [label]. */
    fun pick(label: String) {
        val d = shadowOf(dialog())
        // Prefix matching lets items whose labels carry a formatted value, such as the current
        // recurrence, be picked by their fixed start.
        d.clickOnItem(d.items.indexOfFirst { it.toString().startsWith(label) }); idle()
    }
    fun toast(): String = ShadowToast.getTextOfLatestToast().toString()
}

@RunWith(RobolectricTestRunner::class)
class ListsTest : ScreenDriver() {
    private fun open(section: String): ListActivity =
        Robolectric.buildActivity(ListActivity::class.java, Intent(app, ListActivity::class.java).putExtra("section", section)).setup().get()
    private val img = Uri.parse("content://test.img/p.png")
    private fun pickImage(a: Activity) {
        val sa = shadowOf(a)
        // Answers the latest startActivityForResult with RESULT_OK and the FakeProvider image, as
        // a picker would.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(img)); idle()
    }
    init { Robolectric.setupContentProvider(FakeProvider::class.java, "test.img") }

    @Test
    fun blocklistAndExcludesAddAndDelete() {
        for ((sec, get) in listOf<Pair<String, () -> List<Any>>>("blocklist" to { Db.blocklist(app) }, "excludes" to { Db.excludes(app) })) {
            val a = open(sec)
            tap(a, s(R.string.list_add)); fill("0212345678", "거래처")
            val e = get().single()
            // Blocklist entries default to autoReject; either key must reduce to the typed digits.
            val key = if (e is BlockEntry) e.phone.also { assertTrue(e.autoReject) } else (e as ExcludeEntry).value
            assertEquals("0212345678", Db.onlyDigits(key))
            tap(a, key); ok()
            assertTrue(get().isEmpty())
        }
    }

    @Test
    fun groupMembersFromContacts() {
        Robolectric.setupContentProvider(FakeProvider::class.java, "com.android.contacts")
        val a = open("groups")
        tap(a, s(R.string.list_add)); fill("고객")
        tap(a, "고객")
        val group = dialog()
        tap(group.window!!.decorView, s(R.string.contacts_import))
        // without READ_CONTACTS it is asked for; the grant opens the checklist
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The permission result is fed back by hand with request code 5001, then idled so the
        // contact checklist opens.
        a.onRequestPermissionsResult(5001, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        val boxes = views(dialog().window!!.decorView).filterIsInstance<CheckBox>()
        assertEquals(2, boxes.size) // same digits count once
        boxes.forEach { it.performClick() }
        ok()
        // The group dialog, held from before, is confirmed after the checklist closes.
        ok(group)
        // Members keep the dashed form of the first row seen for each number.
        assertEquals(listOf("010-1111-2222", "010-3333-4444"), Db.groups(app).single().members)
    }

    @Test
    fun templatesPresetsImagesAndFreeLimit() {
        val a = open("templates")
        tap(a, s(R.string.list_add)); fill("인사", "안녕하세요")
        tap(a, "인사"); pick(s(R.string.field_title)); fill("첫인사")
        // Attaching an image copies the picked content into a local file URI stored on the
        // template.
        tap(a, "첫인사"); pick(s(R.string.img_attach_title)); pickImage(a)
        val t = Db.templates(app).single()
        assertEquals("첫인사", t.title)
        assertTrue(File(Uri.parse(t.imageUris.single()).path!!).length() > 0)
        tap(a, s(R.string.preset_browse)); pick(s(R.string.preset_cat_basic)); pick(s(R.string.preset_add_all))
        // The basic presets bring the total to 13 and the sales presets to 15, the free cap; a
        // further add only toasts the limit.
        assertEquals(13, Db.templates(app).size)
        tap(a, s(R.string.preset_browse)); pick(s(R.string.preset_cat_sales)); pick(s(R.string.preset_add_all))
        assertEquals(15, Db.templates(app).size)
        tap(a, s(R.string.list_add))
        assertEquals(s(R.string.preset_max, 15), toast())
        assertEquals(15, Db.templates(app).size)
    }

    @Test
    fun scheduledArmedDuplicatedSeparatelyAndMonthlyDayClamped() {
        val a = open("scheduled")
        tap(a, s(R.string.list_add)); fill("아침 인사", "좋은 아침")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)
        tap(a, "아침 인사"); pick(s(R.string.sch_duplicate))
        val two = Db.scheduled(app)
        assertEquals(2, two.size)
        // Distinct request codes keep the two alarms' PendingIntents apart, so arming the copy
        // does not replace the original; the alarm count rises to 2.
        assertNotEquals(two[0].reqCode, two[1].reqCode)
        assertEquals(2, alarms.scheduledAlarms.size)
        // Both entries share the title, so tap acts on the first match; the recurrence item's
        // label includes the current value, daily.
        tap(a, "아침 인사"); pick(s(R.string.sch_edit_recur, s(R.string.recur_daily))); pick(s(R.string.recur_monthly))
        tap(a, "아침 인사"); pick(s(R.string.sch_monthly_dom)); fill("40")
        // A day of month of 40 is clamped to 31.
        assertEquals(listOf(31), Db.scheduled(app).first().days)
    }

    @Test
    fun myLinksAddEditAndFreeLimit() {
        val a = open("mylinks")
        tap(a, s(R.string.list_add)); fill("블로그", "blog.example")
        assertEquals("https://blog.example", Db.myLinks(app).single().url)
        tap(a, "블로그"); pick(s(R.string.field_label)); fill("내 블로그")
        assertEquals("내 블로그", Db.myLinks(app).single().label)
        repeat(2) { tap(a, s(R.string.list_add)); fill("링크$it", "http://l$it.example") }
        tap(a, s(R.string.list_add))
        // The free limit is three links; a fourth add only toasts.
        assertEquals(s(R.string.mylink_max, 3), toast())
        tap(a, "링크0"); pick(s(R.string.delete))
        // Deleting one link keeps the others in their order.
        assertEquals(listOf("내 블로그", "링크1"), Db.myLinks(app).map { it.label })
    }

    @Test
    fun myImageAddedFromPickerAndRenamed() {
        val a = open("myimages")
        tap(a, s(R.string.list_add)); fill("로고")
        pickImage(a)
        val m = Db.myImages(app).single()
        assertEquals("로고", m.label)
        // The picked image is copied into a directory named img.
        assertTrue(File(Uri.parse(m.uri).path!!).parentFile!!.name == "img")
        tap(a, "로고"); pick(s(R.string.field_label)); fill("  새 로고 ")
        assertEquals("새 로고", Db.myImages(app).single().label)
    }
}
