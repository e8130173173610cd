package kr.torlatix.callback

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import kr.torlatix.callback.rec.ModelDownloadWorker
import kr.torlatix.callback.rec.ModelManager

/** The outside servers' jobs against the replacement server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun point() = StubServer.point(ctx)

    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val done = CountDownLatch(1)
        var r: Any? = null
        start { r = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST") return r as T
    }

    private fun open(section: String): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(ctx, SettingsActivity::class.java).putExtra("section", section)).setup().get()

    private fun find(v: View, t: String): TextView? = when {
        v is TextView && v.text.toString() == t -> v
        v is ViewGroup -> (v.childCount - 1 downTo 0).firstNotNullOfOrNull { find(v.getChildAt(it), t) }
        else -> null
    }

    /** Taps the row labelled [label] and enters [value] in its dialog. */
    private fun edit(a: Activity, label: Int, value: String) {
        var v: View = find(a.window.decorView, a.getString(label))!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); ShadowLooper.idleMainLooper()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        fun et(x: View): EditText? = x as? EditText ?: (x as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { et(g.getChildAt(it)) } }
        et(d.window!!.decorView)!!.setText(value)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
    }

    /** Runs the main looper until [done] holds (the screen's server calls answer on other threads). */
    private fun until(done: () -> Boolean) {
        for (i in 0 until 300) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(100) }
        fail("timed out")
    }

    @Test
    fun storeRouteSettingsGeocodeAndShorten() {
        val a = open("storeroute")
        edit(a, R.string.sr_addr, "서울 중구 세종대로 110")
        until { StoreRoute.coord(ctx).isNotBlank() }
        assertNotNull(StoreRoute.parseCoord(StoreRoute.coord(ctx)))
        assertEquals("KR", StoreRoute.cc(ctx))
        val long = StoreRoute.buildUrl(ctx)!!
        assertTrue(long.startsWith(StubServer.base + "/go/?a="))
        until { StoreRoute.cachedShortUrl(ctx, long)?.let { find(a.window.decorView, it) } != null }
        assertTrue(StoreRoute.cachedShortUrl(ctx, long)!!.startsWith(StubServer.base + "/s/"))
    }

    @Test
    fun geocodeFallsBackToNominatimOnlyWhenTheProxyFails() {
        Store.setS(ctx, "url_callback", "http://127.0.0.1:1")
        assertNotNull(await<Pair<Double, Double>?> { StoreRoute.geocodeAsync(ctx, "Main St 1, Springfield", it) })
    }

    @Test
    fun bioPageSettingsLogoUpload() {
        Store.setB(ctx, "pro", true)  // the pass, set by test code only
        val f = File(ctx.cacheDir, "logo.png")
        val bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = open("biopage")
        edit(a, R.string.bp_name, "가게")
        var v: View = find(a.window.decorView, a.getString(R.string.bp_design_logo))!!
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        until { BioPage.logoId(ctx).isNotBlank() }
        val url = BioPage.buildUrl(ctx)!!
        assertTrue(url.startsWith(StubServer.base + "/b/?n=") && url.contains("img=" + BioPage.logoId(ctx)))
        until { find(a.window.decorView, url) != null }
    }

    @Test
    fun driveBackupAndRestoreIntoAFreshStore() {
        Store.setS(ctx, "route_name", "가게")
        assertTrue(DriveBackup.backup(ctx))
        Store.setS(ctx, "route_name", "바뀐 가게")
        assertTrue(DriveBackup.backup(ctx))  // the second backup updates the same file
        Store.sp(ctx).edit().clear().commit()
        StubServer.point(ctx)
        assertEquals(ImportResult.OK, DriveBackup.restore(ctx))
        assertEquals("바뀐 가게", Store.s(ctx, "route_name"))
    }

    @Test
    fun modelDownloadWorkerFetchesBothModels() {
        // the server's model files: sparse, of the smallest sizes ModelManager accepts
        for ((path, size) in listOf("ggerganov/whisper.cpp/resolve/main/" + ModelManager.WHISPER_MODEL to 300_000_001L,
                "unsloth/gemma-4-E2B-it-GGUF/resolve/main/" + ModelManager.GEMMA_MODEL to 2_000_000_001L))
            RandomAccessFile(File(StubServer.models, path).apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(size) }
        // the device's part: on Wi-Fi (the worker waits for an unmetered network), WorkManager set up
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor { it.run() }.build())
        ModelDownloadWorker.enqueue(ctx)
        val wm = WorkManager.getInstance(ctx)
        var info: WorkInfo? = null
        for (i in 0 until 600) {
            info = wm.getWorkInfosForUniqueWork(ModelDownloadWorker.UNIQUE).get().firstOrNull()
            if (info?.state?.isFinished == true) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(200)
        }
        try {
            assertEquals(WorkInfo.State.SUCCEEDED, info?.state)
            assertTrue(ModelManager.isWhisperInstalled(ctx) && ModelManager.isGemmaInstalled(ctx))
        } finally {
            ModelManager.whisperFile(ctx).delete(); ModelManager.gemmaFile(ctx).delete()
        }
    }
}
