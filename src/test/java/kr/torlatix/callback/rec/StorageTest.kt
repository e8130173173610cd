/*
 * The storage-targets screen is tested against FTP, SFTP and WebDAV servers started on loopback,
 * each with an ephemeral port and its own folder under a temporary root. @Before starts the three
 * servers, makes the shadowed network a connected Wi-Fi and installs a WorkManager that runs tasks
 * inline; @After stops them and deletes the root. The test adds one target per protocol through
 * the add dialog, checks that its connection test fails with a wrong password and passes with the
 * right one, backs up two calls and compares the uploaded bytes, then calls UploadTarget directly
 * for a nested FTP folder, a failing SFTP path and a changed host key.
 */
package kr.torlatix.callback.rec

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.nio.file.Files
import kr.torlatix.callback.R
import org.apache.catalina.authenticator.BasicAuthenticator
import org.apache.catalina.servlets.WebdavServlet
import org.apache.catalina.startup.Tomcat
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.impl.DefaultFtpServer
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.apache.tomcat.util.descriptor.web.LoginConfig
import org.apache.tomcat.util.descriptor.web.SecurityCollection
import org.apache.tomcat.util.descriptor.web.SecurityConstraint
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowLooper

/**
 * The storage screen against real servers on 127.0.0.1, started here from Maven test packages:
 * Apache FtpServer (FTP), Apache MINA SSHD's SFTP subsystem (SFTP), embedded Tomcat's WebdavServlet
 * behind BASIC auth (WebDAV).
 */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Temporary root holding every server's files and Tomcat's base directory, so deleting it
     * cleans up everything.
     */
    private val root = Files.createTempDirectory("srv").toFile()
    /**
     * Each protocol maps to its server root, with a calls folder created inside it; targets use
     * the relative path calls.
     */
    private val dirs = listOf("webdav", "sftp", "ftp")
        .associateWith { File(root, "$it/calls").apply { mkdirs() }.parentFile!! }
    private lateinit var ftp: FtpServer
    private lateinit var sshd: SshServer
    private lateinit var dav: Tomcat

    @Before
    fun servers() {
        ftp = FtpServerFactory().apply {
            // Port 0 lets the system choose a free port, which is read back when the targets are
            // filled in.
            addListener("default", ListenerFactory().apply { port = 0; serverAddress = HOST }.createListener())
            userManager.save(BaseUser().apply {
                // WritePermission is needed for uploads to be stored.
                name = USER; password = PASS; homeDirectory = dirs["ftp"]!!.path; authorities = listOf(WritePermission())
            })
        }.createServer().apply { start() }
        sshd = SshServer.setUpDefaultServer().apply {
            host = HOST; port = 0
            // Generates a host key; the provider is replaced at the end to present a different
            // one.
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            setPasswordAuthenticator { u, p, _ -> u == USER && p == PASS }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // Roots every SFTP session at the sftp folder.
            fileSystemFactory = VirtualFileSystemFactory(dirs["sftp"]!!.toPath())
            start()
        }
        dav = Tomcat().apply {
            // Port 0 gives an ephemeral port, read later from the connector.
            setBaseDir(File(root, "tomcat").path); setPort(0); setHostname(HOST)
            connector.setProperty("address", HOST)
            addUser(USER, PASS); addRole(USER, "dav")
            addContext("", dirs["webdav"]!!.path).apply {
                Tomcat.addServlet(this, "dav", WebdavServlet()).apply {
                    // readonly false lets the servlet accept writes.
                    addInitParameter("readonly", "false"); addInitParameter("listings", "true"); loadOnStartup = 1
                }
                addServletMappingDecoded("/*", "dav")
                // Every path requires the dav role, checked through BASIC authentication.
                addConstraint(SecurityConstraint().apply {
                    addAuthRole("dav"); addCollection(SecurityCollection().apply { addPattern("/*") })
                })
                loginConfig = LoginConfig().apply { authMethod = "BASIC" }
                pipeline.addValve(BasicAuthenticator())
            }
            start()
        }
        // The device's part: the phone is on Wi-Fi (uploads wait for an unmetered network), and
        // androidx.startup initialises WorkManager (a fresh one: an earlier test's belongs to its app).
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // An inline executor, so uploads run as soon as they are enqueued.
        val conf = Configuration.Builder().setExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(ctx, conf, WorkManagerTaskExecutor(conf.taskExecutor), true))
    }

    @After
    fun stop() {
        WorkManagerImpl.setDelegate(null)
        // stop(true) stops SSHD at once rather than waiting for sessions.
        ftp.stop(); sshd.stop(true); dav.stop(); dav.destroy()
        root.deleteRecursively()
    }

    private fun until(what: String, ok: () -> Boolean) {
        // A 30 s deadline; the failure message names what was awaited.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(); Thread.sleep(50)
        }
    }

    @Test
    fun addTargetsTestThemAndBackUpAllCalls() {
        val db = RecDb.get(ctx)
        // 70 000 bytes from a repeating pattern, compared byte for byte after each upload.
        val bytes = ByteArray(70_000) { (it * 31).toByte() }
        // a Korean name arrives as it is on every target (FTP's control connection is UTF-8)
        val calls = listOf("Kim", "김민수").map { who ->
            val f = File(ctx.filesDir, "$who.m4a").apply { writeBytes(bytes) }
            db.insertCall(Uri.fromFile(f).toString(), f.name, "01012345678", who, "customer", "in",
                "2024-01-02 03:04:05", true) to "20240102030405_${who}_%d.m4a"
        }
        val a = Robolectric.buildActivity(StorageTargetsActivity::class.java).setup().get()
        // WebDAV's port is left blank because its host is a URL that carries the port.
        val ports = mapOf(
            "webdav" to "", "sftp" to sshd.port.toString(),
            "ftp" to (ftp as DefaultFtpServer).getListener("default").port.toString()
        )
        // The spinner position equals the index in ports, so its order must match the dialog's
        // type list.
        val ids = ports.keys.mapIndexed { i, type ->
            a.findViewById<TextView>(R.id.st_add).performClick()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.findViewById<Spinner>(R.id.d_type)!!.setSelection(i)
            val host = if (type == "webdav") "http://$HOST:${dav.connector.localPort}/" else HOST
            listOf(R.id.d_label to "t-$type", R.id.d_host to host, R.id.d_port to ports[type]!!,
                R.id.d_path to "calls", R.id.d_user to USER)
                .forEach { (id, v) -> d.findViewById<EditText>(id)!!.setText(v) }
            val result = d.findViewById<TextView>(R.id.d_result)!!
            // The neutral button tests the connection; only the real password may report success.
            for (pass in listOf("wrong", PASS)) {
                d.findViewById<EditText>(R.id.d_pass)!!.setText(pass)
                d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
                until("$type test") { result.text.startsWith("실패") || result.text == "연결 성공" }
                assertEquals("$type $pass: ${result.text}", pass == PASS, result.text == "연결 성공")
            }
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // Saving adds the target, and its id is found by its unique label.
            db.storageTargets().single { it.label == "t-$type" }.id
        }

        // editing with the password left blank keeps the stored one (the SFTP upload below needs it)
        val sftp = db.storageTarget(ids[1])!!
        val list = a.findViewById<LinearLayout>(R.id.st_list)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.single { it.text.startsWith("t-sftp") }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(sftp, db.storageTarget(ids[1]))

        // Backup enqueues one unique work item per call and target, named upload_<call>_<target>.
        a.findViewById<TextView>(R.id.st_backup).performClick()
        val wm = WorkManager.getInstance(ctx)
        for ((call, remote) in calls) for ((type, target) in ports.keys.zip(ids)) {
            until("work $call $target") { wm.getWorkInfosForUniqueWork("upload_${call}_$target").get().isNotEmpty() }
            assertEquals(1, wm.getWorkInfosForUniqueWork("upload_${call}_$target").get().size)
            // Each upload must land under calls with the pattern filled in with the call's id.
            val f = File(dirs[type], "calls/" + remote.format(call))
            until("upload to $f") { f.length() == bytes.size.toLong() }
            assertArrayEquals(bytes, f.readBytes())
        }
        // Each target's lastStatus is empty once its uploads succeed.
        for (t in ids) until("status of $t") { db.storageTarget(t)!!.lastStatus == "" }

        // FTP makes a nested folder that doesn't exist yet, rather than storing in the login folder
        val src = Uri.fromFile(File(ctx.filesDir, "Kim.m4a")).toString()
        // upload returns null on success; here the FTP target must create the missing nested
        // folders.
        assertEquals(null, UploadTarget.of(ctx, db.storageTarget(ids[2])!!.copy(basePath = "calls/2024/01"))!!.upload(ctx, src, "n.m4a"))
        assertArrayEquals(bytes, File(dirs["ftp"], "calls/2024/01/n.m4a").readBytes())
        // a failed SFTP upload closes its session; a host whose key changed is refused
        assertTrue(UploadTarget.of(ctx, sftp.copy(basePath = "no/such"))!!.upload(ctx, src, "n.m4a") != null)
        until("sftp sessions closed") { sshd.activeSessions.isEmpty() }
        // A new host key differs from the one stored for this target, so the connection test is
        // refused.
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider()
        assertTrue(UploadTarget.of(ctx, sftp)!!.test()!!.startsWith("HostKey has been changed"))
    }

    companion object {
        /**
         * Shared by the servers and the targets the dialog creates.
         */
        const val HOST = "127.0.0.1"
        const val USER = "rec"
        const val PASS = "s3cret"
    }
}
