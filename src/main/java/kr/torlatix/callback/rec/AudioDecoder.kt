/*
 * Decodes the first audio track of a content URI into 16 kHz mono floats in one blocking call. The
 * extractor feeds compressed samples into the decoder. Each decoded buffer is read as 16-bit
 * little-endian samples, averaged across channels and appended to a byte stream. After the decoder
 * signals end of stream, those bytes are read back as shorts and linearly resampled. The sample
 * rate and channel count start from the track format and are replaced if the decoder reports a new
 * output format. Any exception yields null, and the codec and extractor are released on every exit
 * path.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder

/**
 * Full decode: demuxes the first audio track, decodes it with MediaCodec,
 * mixes it down to mono and resamples it to 16 kHz.
 */
object AudioDecoder {

    /**
     * Output sample rate in Hz, also used as the source rate when the reported one is not
     * positive.
     */
    private const val TARGET = 16_000

    /** Returns a 16kHz mono float PCM array in [-1,1], or null on failure. */
    fun decodeTo16kMonoFloat(ctx: Context, uri: String): FloatArray? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(ctx, Uri.parse(uri), null)
            var track = -1
            var inFormat: MediaFormat? = null
            // Only the first track whose MIME starts with "audio/" is decoded; any later audio
            // tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
                if (mime.startsWith("audio/")) { track = i; inFormat = f; break }
            }
            // A source with no audio track returns null, unlike a track that decodes to nothing,
            // which returns an empty array.
            if (track < 0 || inFormat == null) return null
            extractor.selectTrack(track)

            // Declared var because a later output-format change may override both the rate and the
            // channel count.
            var srcRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = if (inFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1

            codec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(inFormat, null, null, 0)
            codec.start()

            val monoBytes = ByteArrayOutputStream()   // 16-bit LE mono at srcRate
            val info = MediaCodec.BufferInfo()
            // The loop ends on the decoder's end-of-stream output, not when the extractor runs
            // dry, so frames still buffered in the codec are drained.
            var inEos = false; var outEos = false

            while (!outEos) {
                if (!inEos) {
                    // Waits up to 10 ms; when no input buffer is free, the loop still goes on to
                    // drain output.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)
                        // A null input buffer is treated like the end of the data.
                        val sz = if (inBuf != null) extractor.readSampleData(inBuf, 0) else -1
                        // A negative size means no samples are left: one empty buffer flagged
                        // end-of-stream is queued, and inEos stops any further input.
                        if (sz < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, sz, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    // The decoded rate and channels can differ from the container's. The new
                    // values apply to mixdown of later buffers, and the final rate sets the
                    // resampling ratio for the whole output.
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    outIdx >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIdx)
                        if (outBuf != null && info.size > 0) {
                            // Restricts the view to the valid bytes the codec reported for this
                            // buffer.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            val sh = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            val tmp = ShortArray(sh.remaining())
                            sh.get(tmp)
                            // mixdown to mono
                            val ch = if (channels <= 0) 1 else channels
                            // Samples that do not fill a whole frame are dropped, e.g. 7 shorts
                            // with 2 channels give 3 frames.
                            val frames = tmp.size / ch
                            val mono = ByteArray(frames * 2)
                            var o = 0; var i = 0
                            while (i + ch <= tmp.size) {
                                var acc = 0
                                for (c in 0 until ch) acc += tmp[i + c]
                                // Integer division truncates toward zero, e.g. stereo samples 3
                                // and -2 average to 0.
                                val m = acc / ch
                                mono[o++] = (m and 0xFF).toByte()
                                mono[o++] = ((m shr 8) and 0xFF).toByte()
                                i += ch
                            }
                            monoBytes.write(mono, 0, o)
                        }
                        // Every dequeued buffer is handed back, even an empty one, so the codec
                        // can reuse it.
                        codec.releaseOutputBuffer(outIdx, false)
                        // The end-of-stream flag can arrive on a buffer with size 0, so it is
                        // checked after the size test.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outEos = true
                    }
                }
            }

            val raw = monoBytes.toByteArray()
            val nMono = raw.size / 2
            if (nMono == 0) return FloatArray(0)
            val monoShort = ShortArray(nMono)
            var bi = 0
            for (k in 0 until nMono) {
                val lo = raw[bi].toInt() and 0xFF
                // The low byte is masked so its sign bit does not spill into the high bits;
                // toShort keeps only 16 bits.
                val hi = raw[bi + 1].toInt()
                monoShort[k] = ((hi shl 8) or lo).toShort()
                bi += 2
            }
            // resample to 16 kHz (linear)
            if (srcRate <= 0) srcRate = TARGET
            // E.g. 44100 Hz gives a ratio of about 0.3628, so 44100 mono samples become 16000.
            val ratio = TARGET.toDouble() / srcRate.toDouble()
            // Even very short input yields at least one output sample.
            val outLen = (nMono * ratio).toInt().coerceAtLeast(1)
            val result = FloatArray(outLen)
            for (j in 0 until outLen) {
                // E.g. j=1 at that ratio gives srcPos ≈ 2.756, so the output is sample 2 plus
                // 0.756 of the step to sample 3.
                val srcPos = j / ratio
                val idx = srcPos.toInt()
                val frac = srcPos - idx
                val s0 = if (idx < nMono) monoShort[idx].toInt() else 0
                // Past the last sample, s1 repeats s0, so the tail holds the final value.
                val s1 = if (idx + 1 < nMono) monoShort[idx + 1].toInt() else s0
                val v = s0 + (s1 - s0) * frac
                // Dividing by 32768 maps the short range into [-1, 1), and the clamp keeps results
                // in range.
                result[j] = (v / 32768.0).toFloat().coerceIn(-1f, 1f)
            }
            return result
        } catch (e: Exception) {
            return null
        } finally {
            // Each cleanup runs separately, so a failing stop, e.g. on a codec that never started,
            // does not skip the releases.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }
}
