package kr.torlatix.callback

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.io.RandomAccessFile
import kr.torlatix.callback.rec.ModelManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: launches the activity named by -Dlaunch under Robolectric, the host
 * here, prints the texts on its screen and writes a PNG of its window to target/launch-<name>.png.
 * Run by name only: mvn -q test -Dtest=Launch -Dlaunch=kr.torlatix.callback.MainActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val name = System.getProperty("launch")?.takeIf { it.isNotBlank() && !it.startsWith("$") }
            ?: "kr.torlatix.callback.MainActivity"
        val ctx = RuntimeEnvironment.getApplication()
        // The device's part: androidx.startup initialises WorkManager before any activity runs.
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor { it.run() }.build())
        // Placeholder model files of the sizes ModelManager accepts (sparse), so the engines of the
        // native stand-in (stubs/native) activate.
        for ((f, n) in listOf(ModelManager.whisperFile(ctx) to 300_000_001L, ModelManager.gemmaFile(ctx) to 2_000_000_001L))
            RandomAccessFile(f, "rw").use { it.setLength(n) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls).setup().get()
        ShadowLooper.idleMainLooper()
        val out = File("target").apply { mkdirs() }
        show("screen", activity.window.decorView, File(out, "launch-${cls.simpleName}.png"))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            show("dialog", it, File(out, "launch-${cls.simpleName}-dialog.png"))
        }
    }

    private fun show(what: String, root: View, png: File) {
        println("== $what of ${root.context.javaClass.name}")
        texts(root).forEach { println(it) }
        val w = root.width.takeIf { it > 0 } ?: 1080
        val h = root.height.takeIf { it > 0 } ?: 1920
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote ${png.path}")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
