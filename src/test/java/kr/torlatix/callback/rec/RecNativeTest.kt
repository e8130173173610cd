/*
 * Runs a synthetic recorded call through the recording pipeline twice: once through ProcessWorker
 * under WorkManager, and once through ProcessService followed by the batch Opus conversion started
 * from the settings screen. `call()` writes a WAV file, registers its format, samples and length
 * with Robolectric's media shadows and inserts the call row, and the tests then poll until
 * processing ends. assertProcessed checks the stored segments, transcript, summary, category and
 * action, and the archive checks compare the stored SHA-256 with the file on disk. Each test
 * starts from a fresh database given by RecTestEnv, plus model files of accepted sizes.
 */
package kr.torlatix.callback.rec

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kr.torlatix.callback.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Calls from a real audio file processed and archived through the native stand-in (stubs/native,
 *  on java.library.path) and the placeholder models. */
@RunWith(RobolectricTestRunner::class)
class RecNativeTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var db: RecDb

    @Before
    fun fresh() {
        db = RecTestEnv.fresh(ctx)
        // placeholder model files of the sizes ModelManager accepts (sparse)
        for ((f, n) in listOf(ModelManager.whisperFile(ctx) to 300_000_001L, ModelManager.gemmaFile(ctx) to 2_000_000_001L))
            // setLength makes sparse files, so no model data is written.
            RandomAccessFile(f, "rw").use { it.setLength(n) }
    }

    @After
    fun done() {
        RecTestEnv.done()
    }

    /** A 4 s, 8 kHz mono WAV call: three tone bursts (the voice) over silence. */
    private fun call(): Long {
        val rate = 8000
        // 32000 samples: 8000 per second for 4 seconds.
        val pcm = ShortArray(rate * 4) { i ->
            val t = i / rate.toDouble()
            // Three 300 Hz bursts at amplitude 9000, at 0.2 to 1.2 s, 1.6 to 2.6 s and 3.0 to 3.5
            // s; every other sample is zero.
            val on = t in 0.2..1.2 || t in 1.6..2.6 || t in 3.0..3.5
            if (on) (9000 * Math.sin(2 * Math.PI * 300 * t)).toInt().toShort() else 0
        }
        // A 44-byte WAV header followed by the 16-bit samples in little-endian order.
        val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data length; the fmt chunk declares PCM, one channel, 8000
        // Hz, 16000 bytes per second, 2-byte frames and 16 bits per sample.
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size * 2)
        pcm.forEach { b.putShort(it) }
        val f = File(ctx.cacheDir, "call_01012345678.wav").apply { writeBytes(b.array()) }
        // The device's part: its media framework reads the WAV. Here the extractor gets the file's
        // format and PCM, a pass-through decoder hands it on, the player knows its length.
        val uri = Uri.fromFile(f).toString()
        val h = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The sample rate and channel count are read back from header offsets 24 and 22.
        val fmt = MediaFormat.createAudioFormat("audio/raw", h.getInt(24), h.getShort(22).toInt())
        // The extractor receives only the samples after the 44-byte header.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, Uri.parse(uri), null), fmt, f.readBytes().copyOfRange(44, f.length().toInt()))
        // The decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        // The player reports a length of 4000 ms, matching the 4 seconds written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(4000, 0))
        // Inserts the call row, whose id the tests follow from here on.
        return db.insertCall(uri, f.name, "01012345678", null, "unknown", "in", "2024-01-02T10:00:00", true)
    }

    /**
     * Reads one column of the call's row as text, or null for SQL NULL.
     */
    private fun col(id: Long, c: String): String? =
        db.readableDatabase.rawQuery("SELECT $c FROM calls WHERE id=?", arrayOf("$id")).use { it.moveToFirst(); it.getString(0) }

    private fun until(ok: () -> Boolean) {
        // Polls for up to 60 seconds and runs the main looper between checks.
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) { assertTrue("timed out", System.currentTimeMillis() < end); ShadowLooper.idleMainLooper(); Thread.sleep(50) }
    }

    /**
     * Hex SHA-256 of the whole file, the same form as the audio_sha256 column holds.
     */
    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    /** Done with the three voiced stretches as segments, their text as transcript, and the summary's
     *  blocks parsed into summary line, category and an action row. */
    private fun assertProcessed(id: Long): List<List<String>> {
        assertEquals("done", col(id, "status"))
        val segs = col(id, "segments")!!.split('\n').map { it.split('\t') }
        // Segment starts are in milliseconds; adding 10 and flooring to hundreds absorbs small
        // offsets, so 1590 and 1605 both give 1600, matching the bursts at 0.2, 1.6 and 3.0 s.
        assertEquals(listOf(200, 1600, 3000), segs.map { (it[0].toInt() + 10) / 100 * 100 })
        // The transcript must equal the segments' third fields joined by spaces.
        assertEquals(segs.joinToString(" ") { it[2] }, col(id, "transcript"))
        assertEquals(segs[0][2], col(id, "summary_line"))
        assertEquals("etc", col(id, "category"))
        val kind = db.readableDatabase.rawQuery("SELECT kind FROM actions WHERE call_id=?", arrayOf("$id")).use { it.moveToFirst(); it.getString(0) }
        assertEquals("todo", kind)
        return segs
    }

    @Test
    fun workerProcessesCallAndDetailShowsSubtitles() {
        val id = call()
        val req = OneTimeWorkRequestBuilder<ProcessWorker>().build()
        WorkManager.getInstance(ctx).enqueue(req)
        // Waits until the enqueued request reaches a finished state.
        until { WorkManager.getInstance(ctx).getWorkInfoById(req.id).get().state.isFinished }
        val segs = assertProcessed(id)
        // archived on the way (opus on by default)
        assertEquals(sha(File(col(id, "stream_path")!!)), col(id, "audio_sha256"))
        val a = Robolectric.buildActivity(RecDetailActivity::class.java, Intent(ctx, RecDetailActivity::class.java).putExtra("call_id", id)).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.d_sub_box).visibility)
        // The three subtitle views must show the segment texts in order.
        assertEquals(segs.map { it[2] }, listOf(R.id.d_sub_2, R.id.d_sub_3, R.id.d_sub_4).map { a.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun serviceProcessesCallThenOpusBatchArchivesIt() {
        // With Opus off, processing leaves stream_path null, and the batch conversion fills it in
        // later.
        db.setSetting("opus_enabled", "0")
        val id = call()
        Robolectric.buildService(ProcessService::class.java, Intent().putExtra(ProcessService.EXTRA_IDS, longArrayOf(id)))
            .create().startCommand(0, 1)
        // Waits until the status leaves pending and ProcessState reports that nothing is running.
        until { col(id, "status") != "pending" && !ProcessState.running }
        assertProcessed(id)
        assertNull(col(id, "stream_path"))
        val a = Robolectric.buildActivity(RecSettingsActivity::class.java).setup().get()
        // Turns Opus archiving on before starting the batch.
        a.findViewById<View>(R.id.s_enabled).performClick()
        a.findViewById<View>(R.id.b_batch).performClick()
        until { a.findViewById<TextView>(R.id.t_batch_status).text.toString() == "일괄 변환 완료 — 1건 저장" }
        val opus = File(col(id, "stream_path")!!)
        assertEquals(sha(opus), col(id, "audio_sha256"))
        // The Opus file must decode to 64000 samples give or take 320, which is twice the 32000
        // samples written.
        assertEquals(64000.0, NativeBridge.opusDecodeSampleCount(opus.path).toDouble(), 320.0)
    }
}
