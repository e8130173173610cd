package kr.torlatix.callback.rec

import android.media.MediaFormat
import android.net.Uri
import java.io.File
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
