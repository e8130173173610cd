/*
 * Talks to a WebDAV server over OkHttp, using basic auth built from the target's username and the
 * decrypted secret. base() joins the host with the encoded base path. test() sends a depth-0
 * PROPFIND to that folder. upload() first tries MKCOL on the folder, then streams the content URI
 * as the body of a PUT to the folder plus the encoded remote name. Both return null on success and
 * an error string otherwise, with exceptions turned into their message.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.util.concurrent.TimeUnit

/** WebDAV 업로드 — PROPFIND 로 연결 테스트, PUT 으로 업로드. */
class WebDavTarget(
    private val t: StorageTarget,
    private val secret: String?,
) : UploadTarget {

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun base(): String {
        var u = (t.host ?: "").trimEnd('/')
        val bp = (t.basePath ?: "").trim('/')
        if (bp.isNotEmpty()) {
            u += "/" + bp.split('/').joinToString("/") { Uri.encode(it) }   // 인코딩된 폴더
        }
        return u
    }

    private fun cred(): String = Credentials.basic(t.username ?: "", secret ?: "")

    override fun test(): String? {
        return try {
            val req = Request.Builder()
                .url(base() + "/").method("PROPFIND", null)
                .header("Authorization", cred()).header("Depth", "0")
                .build()
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful || r.code == 207) null else "HTTP ${r.code}"
            }
        } catch (e: Exception) {
            // An exception without a message yields an empty string, which is still non-null and
            // is therefore reported as a failure.
            e.message ?: ""
        }
    }

    override fun upload(ctx: Context, sourceUri: String, remoteName: String): String? {
        return try {
            // 사전 요청 — 실패는 무시하고 PUT 결과로 판단
            val mk = Request.Builder()
                .url(base() + "/").method("MKCOL", null)
                .header("Authorization", cred()).build()
            runCatching { client.newCall(mk).execute().close() }

            val uri = Uri.parse(sourceUri)
            // When no descriptor or length is available this is -1, which OkHttp treats as an
            // unknown length and sends chunked.
            val len = runCatching {
                ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            }.getOrDefault(-1L)

            val body = object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaTypeOrNull()
                override fun contentLength() = len
                override fun writeTo(sink: BufferedSink) {
                    ctx.contentResolver.openInputStream(uri)?.use { ins ->
                        sink.writeAll(ins.source())
                    }
                }
            }
            val req = Request.Builder()
                .url(base() + "/" + Uri.encode(remoteName)).put(body)
                .header("Authorization", cred())
                .build()
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) null else "HTTP ${r.code}"
            }
        } catch (e: Exception) {
            e.message ?: ""
        }
    }
}
