/*
 * Lets the user configure Opus re-encoding and convert existing recordings in one batch. Each
 * control is seeded from RecDb settings and writes back on every change, so there is no save step.
 * The batch button first checks the native library, then runs RecArchive.batchConvert on a worker
 * thread and posts progress and the final count to the UI thread. The pending-conversion count is
 * refreshed on create, on resume and after a batch finishes.
 */
package kr.torlatix.callback.rec

import android.os.Bundle
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kr.torlatix.callback.R

/** Opus re-encode settings + retroactive batch conversion trigger. */
class RecSettingsActivity : AppCompatActivity() {

    private lateinit var db: RecDb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = RecDb.get(this)
        setContentView(R.layout.activity_rec_settings)

        val sEnabled = findViewById<Switch>(R.id.s_enabled)
        val rg = findViewById<RadioGroup>(R.id.rg_bitrate)
        val sDelete = findViewById<Switch>(R.id.s_delete)

        // Defaults to on: only a stored "0" disables it.
        sEnabled.isChecked = db.getSetting("opus_enabled") != "0" // default on
        // A missing or unparsable bitrate reads as 24, and any value other than 16 or 32 selects
        // the 24 button.
        val br = db.getSetting("opus_bitrate")?.toIntOrNull() ?: 24
        rg.check(when (br) { 16 -> R.id.br16; 32 -> R.id.br32; else -> R.id.br24 })
        sDelete.isChecked = db.getSetting("opus_delete_original") == "1" // default off

        sEnabled.setOnCheckedChangeListener { _, v ->
            db.setSetting("opus_enabled", if (v) "1" else "0")
        }
        rg.setOnCheckedChangeListener { _, id ->
            val v = when (id) { R.id.br16 -> "16"; R.id.br32 -> "32"; else -> "24" }
            db.setSetting("opus_bitrate", v)
        }

        // Deleting originals is destructive: the switch only turns ON after
        // the user confirms a warning; turning it off is immediate.
        sDelete.setOnCheckedChangeListener { btn, v ->
            if (v) {
                // Cancel resets the switch to off, which runs this listener again with false and
                // stores "0". setCancelable(false) blocks dismissing the dialog without a choice,
                // which would leave the switch on with nothing saved.
                AlertDialog.Builder(this)
                    .setTitle("원본 녹음 삭제 — 주의")
                    .setMessage(
                        "이 옵션을 켜면, Opus 변환·검증이 끝난 통화의 원본 녹음 파일을 삭제합니다.\n\n" +
                        "• 삭제는 되돌릴 수 없습니다(가능한 경우 휴지통 30일).\n" +
                        "• 변환·검증에 실패하면 원본은 절대 삭제되지 않습니다.\n" +
                        "• 삭제 시 Android 시스템 확인 창이 뜹니다.\n\n" +
                        "정말 켜시겠습니까?")
                    .setPositiveButton("켜기") { _, _ -> db.setSetting("opus_delete_original", "1") }
                    .setNegativeButton("취소") { _, _ -> btn.isChecked = false }
                    .setCancelable(false)
                    .show()
            } else {
                db.setSetting("opus_delete_original", "0")
            }
        }

        findViewById<Button>(R.id.b_batch).setOnClickListener { doBatch() }
        refreshCandidates()
    }

    override fun onResume() {
        super.onResume()
        refreshCandidates()
    }

    private fun refreshCandidates() {
        findViewById<TextView>(R.id.t_candidates).text =
            "변환 대기: ${db.opusCandidateCount()}건"
    }

    private fun doBatch() {
        // Conversion needs the native library; if it fails to load, only a status message is shown
        // and no thread starts.
        if (!NativeBridge.ensureLoaded()) {
            findViewById<TextView>(R.id.t_batch_status).text = "네이티브 로드 실패 — 변환 불가"
            return
        }
        val status = findViewById<TextView>(R.id.t_batch_status)
        status.text = "일괄 변환 시작…"
        // The conversion runs off the main thread. The callback receives the index and total, and
        // each view update is posted through runOnUiThread because views may only be changed on
        // the UI thread; n is the count that batchConvert returns, shown as the number saved.
        Thread {
            val n = RecArchive.batchConvert(this) { i, total ->
                runOnUiThread { status.text = "변환 중… $i/$total" }
            }
            runOnUiThread {
                status.text = "일괄 변환 완료 — ${n}건 저장"
                refreshCandidates()
            }
        }.start()
    }
}
