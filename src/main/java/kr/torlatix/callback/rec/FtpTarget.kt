/*
 * Connects to the FTP server described by a StorageTarget, using the separate secret as the
 * password, either to check that the base path can be entered or to store a file read from a
 * content URI. Both test and upload reuse one FTPClient that open configures with UTF-8 control
 * encoding, passive mode and binary transfer. Each returns null on success or an error message
 * string. The finally blocks disconnect the client if it is still connected, so the link is closed
 * even after an exception.
 */
package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import java.io.IOException

/**
 * FTP 업로드 대상.
 * 비밀번호는 [secret] 으로 따로 받는다.
 */
class FtpTarget(
    private val target: StorageTarget,
    private val secret: String?
) : UploadTarget {

    // 테스트·업로드가 예외로 끝나도 연결을 닫을 수 있게 잡아 둔다.
    private val ftp = FTPClient()

    private fun open(): FTPClient =
        ftp.apply {
            controlEncoding = "UTF-8"
            // A port of 0 or below falls back to 21, the standard FTP port.
            connect(target.host, if (target.port > 0) target.port else 21)
            login(target.username ?: "", secret ?: "")
            enterLocalPassiveMode()
            setFileType(FTP.BINARY_FILE_TYPE)
        }

    override fun test(): String? = try {
        val c = open()
        // A null or blank base path means the server root.
        val path = target.basePath?.takeIf { it.isNotBlank() } ?: "/"
        val ok = c.changeWorkingDirectory(path)
        c.logout(); c.disconnect()
        if (ok) null else "경로 접근 실패"
    } catch (e: Exception) {
        e.message ?: "연결 실패"
    } finally {
        if (ftp.isConnected) runCatching { ftp.disconnect() }
    }

    override fun upload(ctx: Context, sourceUri: String, remoteName: String): String? = try {
        val c = open()
        val path = target.basePath?.takeIf { it.isNotBlank() } ?: "/"
        // Parent folders are created one level at a time. For example, "/a/b" splits into "", "a",
        // "b", and runningReduce turns these into "", "/a", "/a/b". The empty entry is dropped, so
        // "/a" is made before "/a/b". makeDirectory results are ignored, and only the second
        // changeWorkingDirectory decides whether the path is usable.
        if (!c.changeWorkingDirectory(path)) {
            // 중첩 경로는 상위 폴더부터 한 단계씩 만든다.
            path.split('/').runningReduce { a, b -> "$a/$b" }.filter { it.isNotEmpty() }.forEach { c.makeDirectory(it) }
            if (!c.changeWorkingDirectory(path)) throw IOException("경로 접근 실패")
        }
        var result: String? = null
        ctx.contentResolver.openInputStream(Uri.parse(sourceUri))?.use { input ->
            val ok = c.storeFile(remoteName, input)
            // The message includes the server's last reply so the cause of the failure can be
            // seen.
            if (!ok) { result = "storeFile 실패(${c.replyString?.trim()})" }
        }
        c.logout(); c.disconnect()
        result
    } catch (e: Exception) {
        e.message ?: "업로드 실패"
    } finally {
        if (ftp.isConnected) runCatching { ftp.disconnect() }
    }
}
