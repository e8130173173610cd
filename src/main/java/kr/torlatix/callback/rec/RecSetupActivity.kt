/*
 * Shows whether the speech-to-text and summary models are installed and starts or tracks their
 * background download. onCreate binds the views and wires the two buttons. It then observes the
 * WorkInfo list for the unique download work, keeping the first entry in lastInfo and re-rendering
 * on each update. onResume renders again from lastInfo, so install status is rechecked even when
 * no work update arrives. render picks one of three states: both models installed, download queued
 * or running, or neither.
 */
package kr.torlatix.callback.rec

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kr.torlatix.callback.R

/** 모델 초기 설정 화면 — 모델 pill + 다운로드 진행률. (한국어 UI) */
class RecSetupActivity : AppCompatActivity() {

    /**
     * These view fields are bound in onCreate before the first render call, which writes to all of
     * them.
     */
    private lateinit var pillStt: TextView
    private lateinit var pillSum: TextView
    private lateinit var pb: ProgressBar
    private lateinit var status: TextView
    private lateinit var btnGo: Button
    private lateinit var btnSkip: Button
    /**
     * Holds the latest WorkInfo from the observer. It stays null until the first emission and is
     * what onResume re-renders from.
     */
    private var lastInfo: WorkInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rec_setup)
        pillStt = findViewById(R.id.pill_stt)
        pillSum = findViewById(R.id.pill_sum)
        pb = findViewById(R.id.pb_setup)
        status = findViewById(R.id.tv_setup_status)
        btnGo = findViewById(R.id.btn_setup_go)
        btnSkip = findViewById(R.id.btn_setup_skip)

        btnGo.setOnClickListener {
            // Install state is read at click time, so a tap after a finished download closes the
            // screen instead of enqueuing again.
            val ready = ModelManager.isWhisperInstalled(this) &&
                    ModelManager.isGemmaInstalled(this)
            if (ready) finish()           // 이미 준비됨 → 닫기
            else ModelDownloadWorker.enqueue(this)   // 백그라운드 다운로드 시작
        }
        btnSkip.setOnClickListener { finish() }   // 화면 닫기

        // 진행률 관찰
        WorkManager.getInstance(this)
            .getWorkInfosForUniqueWorkLiveData(ModelDownloadWorker.UNIQUE)
            .observe(this) { infos -> lastInfo = infos?.firstOrNull(); render(lastInfo) }
        // Renders once from install state alone, before the LiveData delivers any work info.
        render(null)
    }

    override fun onResume() {
        super.onResume()
        render(lastInfo)   // 모델 설치 상태 재평가 (포어그라운드 복귀 시)
    }

    private fun render(info: WorkInfo?) {
        val sttOk = ModelManager.isWhisperInstalled(this)
        val sumOk = ModelManager.isGemmaInstalled(this)
        RecUi.setPill(pillStt, if (sttOk) "" else "", if (sttOk) "green" else "amber")
        RecUi.setPill(pillSum, if (sumOk) "" else "", if (sumOk) "green" else "amber")

        // ENQUEUED counts as active, so the progress layout shows before the worker actually
        // starts.
        val running = info?.state == WorkInfo.State.RUNNING ||
                info?.state == WorkInfo.State.ENQUEUED
        // The order of the branches matters: installed models win over a still-running work state,
        // so the done layout appears as soon as both files exist.
        when {
            sttOk && sumOk -> {
                pb.visibility = View.GONE
                status.text = "모든 AI가 준비됐습니다."
                btnGo.text = "완료 · 시작하기"
                btnSkip.visibility = View.GONE
            }
            running -> {
                pb.visibility = View.VISIBLE
                val label = info?.progress?.getString(ModelDownloadWorker.KEY_LABEL).orEmpty()
                // If the progress data is missing, the percentage falls back to 0. A reported 42
                // sets the bar to 42 and shows "label 다운로드 중… 42%".
                val pct = info?.progress?.getInt(ModelDownloadWorker.KEY_PCT, 0) ?: 0
                pb.progress = pct
                status.text = if (info?.state == WorkInfo.State.ENQUEUED) ""
                              else "$label 다운로드 중… $pct%"
                btnGo.text = "백그라운드로 진행 (닫아도 계속)"
                btnSkip.visibility = View.VISIBLE
            }
            else -> {
                pb.visibility = View.GONE
                status.text = ""
                btnGo.text = ""
                btnSkip.visibility = View.VISIBLE
            }
        }
    }
}
