package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session

/** SFTP uploader (JSch) with password auth. */
class SftpTarget(private val t: StorageTarget, private val secret: String?) : UploadTarget {

    private fun open(): Pair<Session, ChannelSftp> {
        val jsch = JSch()
        val session = jsch.getSession(t.username, t.host, if (t.port > 0) t.port else 22).apply {
            setPassword(secret ?: "")
            setConfig("StrictHostKeyChecking", "no")
            connect(15000)
        }
        val ch = (session.openChannel("sftp") as ChannelSftp).apply { connect(15000) }
        return session to ch
    }

    override fun test(): String? = try {
        val (s, ch) = open()
        ch.cd(t.basePath?.takeIf { it.isNotBlank() } ?: ".")
        ch.disconnect(); s.disconnect(); null
    } catch (e: Exception) { e.message ?: "연결 실패" }

    override fun upload(ctx: Context, sourceUri: String, remoteName: String): String? = try {
        val (s, ch) = open()
        val dir = t.basePath?.takeIf { it.isNotBlank() } ?: "."
        runCatching { ch.cd(dir) }.onFailure {
            runCatching { ch.mkdir(dir) }
            ch.cd(dir)
        }
        // Write to a temp name, then rename, so a partial upload is never
        // mistaken for a complete file.
        val uri = Uri.parse(sourceUri)
        ctx.contentResolver.openInputStream(uri)?.use {
            ch.put(it, "$remoteName.part")
            runCatching { ch.rm(remoteName) }
            ch.rename("$remoteName.part", remoteName)
        }
        ch.disconnect(); s.disconnect(); null
    } catch (e: Exception) { e.message ?: "업로드 실패" }
}
