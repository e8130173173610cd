package kr.torlatix.callback

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The outside servers' jobs against the replacement server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    @Test
    fun geocodeAndShortenStoreRoute() {
        StoreRoute.setAddr(ctx, "서울 중구 세종대로 110")
        assertNotNull(await<Pair<Double, Double>?> { StoreRoute.geocodeAsync(ctx, StoreRoute.addr(ctx), it) })
        assertEquals("KR", StoreRoute.cc(ctx))
        val long = StoreRoute.buildUrl(ctx)!!
        assertTrue(long.startsWith(StubServer.base + "/go/?a="))
        val short = await<String?> { StoreRoute.shortenAsync(ctx, long, it) }!!
        assertTrue(short.startsWith(StubServer.base + "/s/"))
        assertEquals(short, StoreRoute.cachedShortUrl(ctx, long))
    }

    @Test
    fun geocodeFallsBackToNominatimOnlyWhenTheProxyFails() {
        Store.setS(ctx, "url_callback", "http://127.0.0.1:1")
        assertNotNull(await<Pair<Double, Double>?> { StoreRoute.geocodeAsync(ctx, "Main St 1, Springfield", it) })
    }

    @Test
    fun bioPageLogoUpload() {
        val f = File(ctx.cacheDir, "logo.png")
        val bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val id = BimgUpload.upload(ctx, Uri.fromFile(f), "logo")!!
        BioPage.set(ctx, "bp_logo_id", id)
        StoreRoute.setName(ctx, "가게")
        assertTrue(BioPage.buildUrl(ctx)!!.startsWith(StubServer.base + "/b/?n="))
        assertTrue(BioPage.buildUrl(ctx)!!.contains("img=$id"))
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
}
