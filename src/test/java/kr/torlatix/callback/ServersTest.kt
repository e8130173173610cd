/*
 * Runs the settings, menu and model setup screens against the local server that StubServer
 * provides, end to end for geocoding, URL shortening, logo upload, remote backup and model
 * download. Before each test every base URL setting is pointed at that server. The screens get
 * their answers on other threads, so tests either poll with `until`, which runs the main looper
 * and sleeps in turns, or wait on a latch. The download test installs its own WorkManager instance
 * with a synchronous executor and clears the static default afterwards, so later tests can set up
 * their own.
 */
package kr.torlatix.callback

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.torlatix.callback.rec.ModelDownloadWorker
import kr.torlatix.callback.rec.ModelManager
import kr.torlatix.callback.rec.RecSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The outside servers' jobs against the replacement server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServersTest : ScreenDriver() {
    @Before
    fun point() = StubServer.point(app)

    private fun settings(section: String): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra("section", section)).setup().get()

    private fun shows(a: Activity, t: String) = views(a.window.decorView).any { it is TextView && it.text.toString() == t }

    /** Runs the main looper until [done] holds (the screens' server calls answer on other threads). */
    private fun until(done: () -> Boolean) {
        // Up to 300 rounds of 100 ms, about 30 seconds; the looper runs before each check so that
        // posted screen updates have landed.
        for (i in 0 until 300) { idle(); if (done()) return; Thread.sleep(100) }
        fail("timed out")
    }

    @Test
    fun storeRouteSettingsGeocodeAndShorten() {
        val a = settings("storeroute")
        tap(a, s(R.string.sr_addr)); fill("서울 중구 세종대로 110")
        // Filling in the address starts a geocode, so the test waits for a stored coordinate.
        until { StoreRoute.coord(app).isNotBlank() }
        assertNotNull(StoreRoute.parseCoord(StoreRoute.coord(app)))
        assertEquals("KR", StoreRoute.countryCode(app))
        val long = StoreRoute.buildUrl(app)!!
        assertTrue(long.startsWith(StubServer.base + "/go/?a="))
        // Waits until the short URL cached for the long one is also shown on the screen.
        until { StoreRoute.cachedShortUrl(app, long)?.let { shows(a, it) } == true }
        assertTrue(StoreRoute.cachedShortUrl(app, long)!!.startsWith(StubServer.base + "/s/"))
    }

    @Test
    fun geocodeFallsBackToNominatimOnlyWhenTheProxyFails() {
        // The callback base points at a port that refuses connections, so the proxy geocode fails
        // and the result must come from the fallback, which `point` still aims at the test server.
        Store.setS(app, "url_callback", "http://127.0.0.1:1")
        val done = CountDownLatch(1)
        var got: Pair<Double, Double>? = null
        StoreRoute.geocodeAsync(app, "Main St 1, Springfield") { got = it; done.countDown() }
        // The callback may run off the main thread, so a latch with a 20 second cap is used
        // instead of the looper.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        assertNotNull(got)
    }

    @Test
    fun bioPageSettingsLogoUpload() {
        Store.setB(app, "pro", true)  // the pass, set by test code only
        val f = File(app.cacheDir, "logo.png")
        // A 600 by 400 red PNG is written to serve as the picked logo.
        val bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = settings("biopage")
        tap(a, s(R.string.bp_name)); fill("가게")
        tap(a, s(R.string.bp_design_logo))
        // Answers the image picker directly with the PNG's file URI.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        until { BioPage.logoId(app).isNotBlank() }
        val url = BioPage.buildUrl(app)!!
        assertTrue(url.startsWith(StubServer.base + "/b/?n=") && url.contains("img=" + BioPage.logoId(app)))
        until { shows(a, url) }
    }

    @Test
    fun menuDriveBackupRestoredIntoAFreshStore() {
        val a = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        Store.setS(app, "route_name", "가게")
        // Each backup waits for its done toast; the second one runs after the name has changed.
        tap(a, s(R.string.menu_drive_backup)); until { toast() == s(R.string.backup_done) }
        Store.setS(app, "route_name", "바뀐 가게")
        tap(a, s(R.string.menu_drive_backup)); until { toast() == s(R.string.backup_done) }  // updates the same file
        // Clearing the preferences also drops the base URL settings, so `point` runs again before
        // the restore.
        Store.sp(app).edit().clear().commit()
        StubServer.point(app)
        tap(a, s(R.string.menu_drive_restore)); until { toast() == s(R.string.restore_done) }
        assertEquals("바뀐 가게", Store.s(app, "route_name"))
    }

    @Test
    fun setupScreenDownloadsTheModelsWithProgress() {
        // the server's model files: sparse, of the smallest sizes ModelManager accepts
        for ((path, size) in listOf("ggerganov/whisper.cpp/resolve/main/" + ModelManager.WHISPER_MODEL to 300_000_001L,
                "unsloth/gemma-4-E2B-it-GGUF/resolve/main/" + ModelManager.GEMMA_MODEL to 2_000_000_001L))
            // setLength gives the file its size without writing any data.
            RandomAccessFile(File(StubServer.models, path).apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(size) }
        // the device's part: on Wi-Fi (the worker waits for an unmetered network), WorkManager set up
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // WorkManager keeps its default instance in a private static field; clearing it by
        // reflection lets `initialize` run again with this test's configuration.
        val wmDefault = WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }
        wmDefault.set(null, null)
        // The executor runs each task on the thread that submits it.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        try {
            val a = Robolectric.buildActivity(RecSetupActivity::class.java).setup().get()
            a.findViewById<View>(R.id.btn_setup_go).performClick()
            val status = a.findViewById<TextView>(R.id.tv_setup_status)
            // Reads the current info of the first work under the download's unique name each time
            // it is called.
            val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(ModelDownloadWorker.UNIQUE).get()[0] }
            var shown = false
            // Up to 600 rounds of 200 ms, about two minutes; at least once the status must show a
            // percentage between 1 and 99 while the progress bar holds the same number.
            for (i in 0 until 600) {
                idle()
                Regex("다운로드 중… (\\d+)%").find(status.text)?.let {
                    val pct = it.groupValues[1].toInt()
                    if (pct in 1..99 && a.findViewById<ProgressBar>(R.id.pb_setup).progress == pct) shown = true
                }
                if (work().state.isFinished) break
                Thread.sleep(200)
            }
            assertEquals(WorkInfo.State.SUCCEEDED, work().state)
            assertTrue(shown)
            until { status.text == "모든 AI가 준비됐습니다." }
        } finally {
            // Deletes the large model files and clears the custom default instance whatever the
            // outcome.
            ModelManager.whisperFile(app).delete(); ModelManager.gemmaFile(app).delete()
            wmDefault.set(null, null)
        }
    }
}
