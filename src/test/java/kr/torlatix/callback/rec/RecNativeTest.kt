package kr.torlatix.callback.rec

import android.media.MediaFormat
import android.net.Uri
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.util.DataSource

/** Calls processed and archived through the native stand-in (stubs/native, on java.library.path). */
@RunWith(RobolectricTestRunner::class)
class RecNativeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = RecDb.get(ctx)

    /** A 4 s, 8 kHz mono WAV: three tone bursts (speech stand-in) over silence. */
    private fun wav(): File {
        val rate = 8000
        val pcm = ShortArray(rate * 4) { i ->
            val t = i / rate.toDouble()
            val on = t in 0.2..1.2 || t in 1.6..2.6 || t in 3.0..3.5
            if (on) (9000 * Math.sin(2 * Math.PI * 300 * t)).toInt().toShort() else 0
        }
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        return File(ctx.cacheDir, "call_01012345678_20240102.wav").apply { writeBytes(b.array()) }
    }

    /** The device's part: its media framework reads the WAV; here the extractor gets the file's
     *  PCM and format, and a pass-through decoder hands it on. */
    private fun registerWav(f: File): String {
        val uri = Uri.fromFile(f)
        val h = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val fmt = MediaFormat.createAudioFormat("audio/raw", h.getInt(24), h.getShort(22).toInt())
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), fmt, f.readBytes().copyOfRange(44, f.length().toInt()))
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        return uri.toString()
    }

    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun one(sql: String, id: Long): String? =
        db.readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Placeholder model files of the sizes ModelManager accepts (sparse). */
    private fun models() {
        for ((f, n) in listOf(ModelManager.whisperFile(ctx) to 300_000_001L, ModelManager.gemmaFile(ctx) to 2_000_000_001L))
            RandomAccessFile(f, "rw").use { it.setLength(n) }
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
        }
    }

    private fun assertProcessed(id: Long) {
        assertEquals("done", one("SELECT status FROM calls WHERE id=?", id))
        val segs = one("SELECT segments FROM calls WHERE id=?", id)!!.split('\n').map { it.split('\t') }
        // the three bursts at 0.2-1.2 s, 1.6-2.6 s and 3.0-3.5 s
        assertEquals(listOf(200, 1600, 3000), segs.map { (it[0].toInt() + 10) / 100 * 100 })
        assertTrue(one("SELECT transcript FROM calls WHERE id=?", id)!!.startsWith(segs[0][2]))
        assertEquals(segs[0][2], one("SELECT summary_line FROM calls WHERE id=?", id))
        assertEquals("etc", one("SELECT category FROM calls WHERE id=?", id))
        assertEquals("todo", one("SELECT kind FROM actions WHERE call_id=?", id))
    }

    @Test
    fun workerProcessesCallFromAudioFile() {
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().setExecutor { it.run() }.build()) }
        models()
        val id = db.insertCall(registerWav(wav()), "call.wav", "01012345678", null, "unknown", "in", null, true)
        val req = OneTimeWorkRequestBuilder<ProcessWorker>().build()
        WorkManager.getInstance(ctx).enqueue(req)
        waitUntil { WorkManager.getInstance(ctx).getWorkInfoById(req.id).get().state.isFinished }
        assertProcessed(id)
        assertTrue(File(one("SELECT stream_path FROM calls WHERE id=?", id)!!).length() >= 1024)
    }

    @Test
    fun opusBatchArchivesDoneCall() {
        val uri = registerWav(wav())
        val id = db.insertCall(uri, "call.wav", "01012345678", null, "unknown", "in", null, true)
        db.updateResult(id, "t", "", null, null, null, null, null, 0L)
        assertEquals(1, RecArchive.batchConvert(ctx) { _, _ -> })
        val opus = File(one("SELECT stream_path FROM calls WHERE id=?", id)!!)
        assertTrue(opus.length() >= 1024)
        assertEquals(sha(opus), one("SELECT audio_sha256 FROM calls WHERE id=?", id))
        assertEquals(64000.0, NativeBridge.opusDecodeSampleCount(opus.path).toDouble(), 320.0)
    }
}
