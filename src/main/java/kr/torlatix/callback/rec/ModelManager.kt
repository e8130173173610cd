/*
 * Downloads two model files into the app's private files directory and reports whether each is
 * present. Each download streams the HTTP body into a ".part" file next to the target and reports
 * progress on the way. It renames that file to the final name only if its size passes the same
 * threshold the install checks use, so a partial file never counts as installed. Calls block the
 * calling thread.
 */
package kr.torlatix.callback.rec

import android.content.Context
import kr.torlatix.callback.Endpoints
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * AI 모델 수동 다운로드.
 *
 * 다운로드 위치: filesDir (앱 전용 저장 공간)
 */
object ModelManager {

    const val WHISPER_MODEL = "ggml-large-v3-turbo-q5_0.bin"
    const val GEMMA_MODEL = "gemma-4-E2B-it-Q4_K_M.gguf"

    fun whisperFile(ctx: Context) = File(ctx.filesDir, WHISPER_MODEL)
    fun gemmaFile(ctx: Context) = File(ctx.filesDir, GEMMA_MODEL)

    fun isWhisperInstalled(ctx: Context): Boolean {
        val f = whisperFile(ctx)
        // Installed means the file exists and is strictly larger than 300,000,000 bytes, the same
        // minBytes that downloadWhisper passes.
        return f.exists() && f.length() > 300_000_000L   // > 300MB
    }

    fun isGemmaInstalled(ctx: Context): Boolean {
        val f = gemmaFile(ctx)
        return f.exists() && f.length() > 2_000_000_000L // > 2GB
    }

    /**
     * Whisper 다운로드 (블로킹). onProgress(downloaded, total) 콜백.
     * 성공 시 true.
     */
    fun downloadWhisper(ctx: Context, onProgress: (Long, Long) -> Unit): Boolean =
        download(ctx, Endpoints.models(ctx) + "/ggerganov/whisper.cpp/resolve/main/" + WHISPER_MODEL, WHISPER_MODEL, 300_000_000L, onProgress)

    fun downloadGemma(ctx: Context, onProgress: (Long, Long) -> Unit): Boolean =
        download(ctx, Endpoints.models(ctx) + "/unsloth/gemma-4-E2B-it-GGUF/resolve/main/" + GEMMA_MODEL, GEMMA_MODEL, 2_000_000_000L, onProgress)

    private fun download(
        ctx: Context,
        url: String,
        fileName: String,
        minBytes: Long,
        onProgress: (Long, Long) -> Unit
    ): Boolean {
        val outFile = File(ctx.filesDir, fileName)
        val tmpFile = File(ctx.filesDir, "$fileName.part")

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url).build()

        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val body = resp.body ?: return false
                // This is -1 when the response gives no length, and it is passed to onProgress
                // unchanged.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(tmpFile).use { output ->
                        val buf = ByteArray(65536)
                        var downloaded = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            downloaded += n
                            // This runs on the downloading thread once per chunk of up to 65,536
                            // bytes, with the running byte count.
                            onProgress(downloaded, total)
                        }
                        output.flush()
                    }
                }
                // The size must be strictly greater than minBytes, so a file of exactly
                // 300,000,000 bytes is rejected.
                if (tmpFile.length() > minBytes) {
                    // 검증 통과 → 정식 파일로 이동
                    outFile.delete()
                    // The existing file is deleted first so the rename can take its place, and the
                    // Boolean from renameTo becomes the method's result.
                    tmpFile.renameTo(outFile)
                } else {
                    tmpFile.delete()
                    false
                }
            }
        } catch (e: Exception) {
            // This catches any exception, including timeouts from the 30-second connect limit or a
            // gap longer than 60 seconds between reads, so leftover partial data is removed.
            tmpFile.delete()
            false
        }
    }
}
