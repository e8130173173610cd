package kr.torlatix.callback.rec

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * 16kHz 모노 f32 PCM 을 Opus 로 보관하고, 보관 파일의 SHA-256 을 오디오 키로 기록한다.
 * 디코딩 샘플 수를 원본 길이와 비교해 보관 파일을 검증한다.
 */
object RecArchive {

    fun enabled(ctx: Context): Boolean =
        RecDb.get(ctx).getSetting("opus_enabled") != "0"   // 기본 켬

    private fun bitrateBps(ctx: Context): Int =
        (RecDb.get(ctx).getSetting("opus_bitrate")?.toIntOrNull() ?: 24) * 1000

    fun opusDir(ctx: Context): File = File(ctx.filesDir, "opus").apply { mkdirs() }

    /**
     * 디코딩된 f32 로 stream opus 를 만들고 SHA-256 과 경로를 저장.
     * @return 보관 성공 여부
     */
    fun archiveOne(ctx: Context, callId: Long, pcm: FloatArray?, sampleCount: Int): Boolean {
        if (!enabled(ctx)) return false
        val db = RecDb.get(ctx)
        // A recorded stream path marks the call as archived, so this returns true before pcm is
        // even checked.
        if (db.streamPath(callId) != null) return true       // 멱등
        if (pcm == null || pcm.isEmpty()) return false

        val opusFile = File(opusDir(ctx), "c$callId.opus")
        val frames = try {
            val ok = NativeBridge.encodeOpus(pcm, opusFile.absolutePath, 16000, 1, bitrateBps(ctx))
            // Output under 1 KB is treated as a failed encode and removed.
            if (!ok || opusFile.length() < 1024) { opusFile.delete(); return false }
            NativeBridge.opusDecodeSampleCount(opusFile.absolutePath)
        } catch (e: Exception) { opusFile.delete(); return false }
        if (frames < 0) { opusFile.delete(); return false }
        // 디코딩 길이가 원본과 2초 넘게 어긋나면 폐기.
        val skew = kotlin.math.abs(frames - sampleCount) / 16000.0
        if (skew > 2.0) { opusFile.delete(); return false }

        return try {
            db.setAudioSha(callId, sha256(opusFile))
            // The path is written last because its presence is the done marker checked above and
            // in archiveFromFile.
            db.setStreamPath(callId, opusFile.absolutePath)
            true
        } catch (e: Exception) { opusFile.delete(); false }
    }

    /**
     * 가져온 통화 파일을 디코딩해 [archiveOne] 으로 보관.
     */
    fun archiveFromFile(ctx: Context, callId: Long): Boolean {
        val db = RecDb.get(ctx)
        if (db.streamPath(callId) != null) return true
        val src = db.callFilePath(callId) ?: return false
        val pcm = AudioDecoder.decodeTo16kMonoFloat(ctx, src) ?: return false
        return archiveOne(ctx, callId, pcm, pcm.size)
    }

    /** 후보 일괄 변환. onProgress(done, total) 콜백.
     *  건별 예외는 실패로 보고 다음 건으로 넘어간다. */
    fun batchConvert(ctx: Context, onProgress: (done: Int, total: Int) -> Unit): Int {
        val ids = RecDb.get(ctx).opusCandidateIds()
        var n = 0
        ids.forEachIndexed { i, id ->
            val ok = try { archiveFromFile(ctx, id) } catch (_: Throwable) { false }
            if (ok) n++
            onProgress(i + 1, ids.size)
        }
        return n
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) { val r = ins.read(buf); if (r < 0) break; md.update(buf, 0, r) }
        }
        // Lowercase hex, 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
