package kr.torlatix.callback.rec

import android.content.Context
import android.net.Uri
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File

/**
 * SFTP uploader (JSch) with password auth. A host's key is recorded in [knownHosts] on the first
 * connection, and a later connection whose key differs is refused.
 */
class SftpTarget(private val t: StorageTarget, private val secret: String?, private val knownHosts: File) : UploadTarget {

    // Kept so that a failed test or upload still disconnects it (and its channel).
    private var opened: Session? = null

    private fun open(): Pair<Session, ChannelSftp> {
        val jsch = JSch()
        val port = if (t.port > 0) t.port else 22
        knownHosts.createNewFile()
        jsch.setKnownHosts(knownHosts.path)
        val known = jsch.hostKeyRepository.getHostKey(if (port == 22) t.host else "[${t.host}]:$port", null)
        val session = jsch.getSession(t.username, t.host, port).apply {
            opened = this
            setPassword(secret ?: "")
            // "no" records an unknown host's key; "yes" refuses a key other than the recorded one.
            setConfig("StrictHostKeyChecking", if (known.isNullOrEmpty()) "no" else "yes")
            connect(15000)
        }
        val ch = (session.openChannel("sftp") as ChannelSftp).apply { connect(15000) }
        return session to ch
    }

    override fun test(): String? = try {
        val (s, ch) = open()
        ch.cd(t.basePath?.takeIf { it.isNotBlank() } ?: ".")
        ch.disconnect(); s.disconnect(); null
    } catch (e: Exception) { e.message ?: "연결 실패" } finally { opened?.disconnect() }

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
    } catch (e: Exception) { e.message ?: "업로드 실패" } finally { opened?.disconnect() }
}
