/*
 * Screen for editing the background-processing settings, which are stored as strings in RecDb. On
 * open, the stored values fill the switches and fields. Save writes them back normalized and then
 * calls RecScheduler.apply. Run now starts RecScheduler.runNow only when the Whisper model is
 * installed.
 */
package kr.torlatix.callback.rec

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kr.torlatix.callback.R

class BackgroundScheduleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bg_schedule)

        val db = RecDb.get(this)
        val enabled = findViewById<Switch>(R.id.bg_enabled)
        val charging = findViewById<Switch>(R.id.bg_charging)
        val idle = findViewById<Switch>(R.id.bg_idle)
        val wifi = findViewById<Switch>(R.id.bg_wifi)
        val battery = findViewById<EditText>(R.id.bg_battery)
        val interval = findViewById<EditText>(R.id.bg_interval)

        // A missing key leaves enabled and Wi-Fi off, while charging and idle count as on unless
        // stored as "0".
        enabled.isChecked = db.getSetting("bg_enabled") == "1"
        charging.isChecked = db.getSetting("bg_require_charging") != "0"
        idle.isChecked = db.getSetting("bg_require_idle") != "0"
        wifi.isChecked = db.getSetting("bg_require_wifi") == "1"
        // Missing values show as 30 and 6, the same defaults Save falls back to.
        battery.setText(db.getSetting("bg_battery_min") ?: "30")
        interval.setText(db.getSetting("bg_interval_hours") ?: "6")

        findViewById<Button>(R.id.bg_save).setOnClickListener {
            db.setSetting("bg_enabled", if (enabled.isChecked) "1" else "0")
            db.setSetting("bg_require_charging", if (charging.isChecked) "1" else "0")
            db.setSetting("bg_require_idle", if (idle.isChecked) "1" else "0")
            db.setSetting("bg_require_wifi", if (wifi.isChecked) "1" else "0")
            // Non-numeric input becomes 30 and is clamped to 0..100, e.g. "150" is stored as
            // "100".
            db.setSetting("bg_battery_min",
                (battery.text.toString().toIntOrNull() ?: 30).coerceIn(0, 100).toString())
            // Hours are clamped to 1..168, so "0" is stored as "1" and blank input as "6".
            db.setSetting("bg_interval_hours",
                (interval.text.toString().toLongOrNull() ?: 6L).coerceIn(1L, 168L).toString())
            // Called only after every setting has been written.
            RecScheduler.apply(this)
            Toast.makeText(this,
                if (enabled.isChecked) "저장됨 · 조건 충족 시 자동 처리"
                else "저장됨 · 자동 처리 꺼짐",
                Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.bg_run_now).setOnClickListener {
            // Without the model, nothing is scheduled and only a toast is shown.
            if (!ModelManager.isWhisperInstalled(this)) {
                Toast.makeText(this, "먼저 AI 모델을 설치하세요", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            RecScheduler.runNow(this)
            Toast.makeText(this, "백그라운드 처리 시작 — 알림에서 진행을 확인하세요", Toast.LENGTH_SHORT).show()
        }
    }
}
