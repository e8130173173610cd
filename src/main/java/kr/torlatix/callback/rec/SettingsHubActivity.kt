/*
 * Settings home screen that opens other setup screens or the system folder picker and shows short
 * status lines for speech models and the recording folder. A picked folder gets a lasting read
 * grant and is saved with a "manual" source mode in the RecDb settings, and the folder status line
 * is updated from that stored value. The model status line is rebuilt on every resume, while the
 * folder status line is rebuilt only on create and after a pick.
 */
package kr.torlatix.callback.rec

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import kr.torlatix.callback.R

/**
 * Settings home: each row opens a focused screen or fires an action.
 */
class SettingsHubActivity : AppCompatActivity() {

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * AndroidX requires. A cancelled pick returns null and leaves every setting unchanged.
     */
    private val pickFolder: ActivityResultLauncher<Uri?> = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // A persistable grant keeps the folder readable after the app or device restarts.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            RecDb.get(this).setSetting(ScanWorker.KEY_TREE_URI, uri.toString())
            // A user-chosen folder switches the app into manual mode.
            RecDb.get(this).setSetting("source_mode", "manual")
            // Updates the folder line at once, because onResume refreshes only the model line.
            refreshFolder()
            Toast.makeText(this, "녹음 폴더 지정됨", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_hub)

        findViewById<View>(R.id.s_models).setOnClickListener {
            startActivity(Intent(this, RecSetupActivity::class.java))
        }
        findViewById<View>(R.id.s_folder).setOnClickListener {
            // Null passes no starting folder to the picker.
            pickFolder.launch(null)
        }
        findViewById<View>(R.id.s_opus).setOnClickListener {
            startActivity(Intent(this, RecSettingsActivity::class.java))
        }
        findViewById<View>(R.id.s_storage).setOnClickListener {
            startActivity(Intent(this, StorageTargetsActivity::class.java))
        }
        findViewById<View>(R.id.s_bg).setOnClickListener {
            startActivity(Intent(this, BackgroundScheduleActivity::class.java))
        }
        refreshFolder()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the line reflects installs made in RecSetupActivity.
        refreshModels()
    }

    private fun refreshModels() {
        val sttOk = ModelManager.isWhisperInstalled(this)
        val sumOk = ModelManager.isGemmaInstalled(this)
        val t = findViewById<TextView>(R.id.s_models_sub)
        // For example, Whisper installed without Gemma selects the second branch.
        t.text = when {
            sttOk && sumOk -> "음성인식·요약 설치됨"
            sttOk -> "음성인식 설치됨 · 요약 AI 필요"
            sumOk -> "요약 설치됨 · 음성인식 필요"
            else -> "설치 필요 (Wi-Fi 자동 다운로드 중일 수 있음)"
        }
    }

    private fun refreshFolder() {
        val uri = RecDb.get(this).getSetting(ScanWorker.KEY_TREE_URI)
        val t = findViewById<TextView>(R.id.s_folder_sub)
        // A blank stored value counts as no folder chosen.
        t.text = if (uri.isNullOrBlank()) "자동 감지가 기본 · 직접 지정 가능" else "직접 지정됨 · 자동 감지도 함께 동작"
    }
}
