package kr.torlatix.callback

import android.content.Context
import java.io.File

/**
 * Where the tests find the replacement server (stubs/server/server.py): .ci/run starts it and
 * passes -DstubServer=http://127.0.0.1:<port>; a plain `mvn test` starts it here, once per run.
 * Either way it serves model files from target/stub-server/models.
 */
object StubServer {
    val models = File("target/stub-server/models")

    val base: String by lazy {
        System.getProperty("stubServer")?.takeIf { it.startsWith("http") } ?: start().also { System.setProperty("stubServer", it) }
    }

    /** Points every base URL setting at the server. */
    fun point(ctx: Context) = listOf("url_callback", "url_nominatim", "url_biopage", "url_drive", "url_models")
        .forEach { Store.setS(ctx, it, base) }

    private fun start(): String {
        val port = File("target/stub-server/port-" + ProcessHandle.current().pid()).apply { delete() }
        models.mkdirs()
        val p = ProcessBuilder("python3", "stubs/server/server.py", port.path, models.path).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) { if (port.exists()) return "http://127.0.0.1:" + port.readText().trim(); Thread.sleep(100) }
        error("stubs/server/server.py did not start")
    }
}
