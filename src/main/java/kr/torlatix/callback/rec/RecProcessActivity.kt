/*
 * Shows the processing pipeline's live status and lets the user start or stop it and pick a load
 * level. Each time the screen resumes it registers a listener with ProcessState and renders once,
 * so ProcessState can trigger redraws while the screen is visible; on pause the listener is
 * removed again. Start opens setup instead of calling ProcessService when the whisper model is not
 * installed. The load buttons write the level to RecTuning and re-highlight the chosen button.
 */
package kr.torlatix.callback.rec

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import kr.torlatix.callback.R

/**
 * Live console for the processing pipeline: queue progress (queue N/M +
 * current call), STT percent with ETA, summary tokens/s and the log tail,
 * all mirrored from [ProcessState].
 */
class RecProcessActivity : AppCompatActivity() {

    private lateinit var queue: TextView
    private lateinit var pbQueue: ProgressBar
    private lateinit var current: TextView
    private lateinit var phase: TextView
    private lateinit var pbStt: ProgressBar
    private lateinit var metrics: TextView
    private lateinit var log: TextView
    private lateinit var logScroll: ScrollView

    /**
     * Kept in a field so that removeListener receives the exact instance that addListener
     * registered; a fresh lambda would be a different object.
     */
    private val listener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rec_process)

        queue = findViewById(R.id.p_queue)
        pbQueue = findViewById(R.id.p_pb_queue)
        current = findViewById(R.id.p_current)
        phase = findViewById(R.id.p_phase)
        pbStt = findViewById(R.id.p_pb_stt)
        metrics = findViewById(R.id.p_metrics)
        log = findViewById(R.id.p_log)
        logScroll = findViewById(R.id.p_log_scroll)

        findViewById<Button>(R.id.p_start).setOnClickListener {
            // Without the whisper model, send the user to setup first.
            if (!ModelManager.isWhisperInstalled(this)) {
                startActivity(Intent(this, RecSetupActivity::class.java))
            } else {
                ProcessService.start(this, null)
            }
        }
        findViewById<Button>(R.id.p_stop).setOnClickListener { ProcessService.stop(this) }

        // Load profile: during a run it takes effect from the next call.
        findViewById<Button>(R.id.p_load_low).setOnClickListener { setLoad(0) }
        findViewById<Button>(R.id.p_load_mid).setOnClickListener { setLoad(1) }
        findViewById<Button>(R.id.p_load_high).setOnClickListener { setLoad(2) }
        refreshLoad()
    }

    /**
     * Stores the level, re-highlights the buttons and shows a toast with its label; while a run is
     * in progress, the toast adds that the change applies from the next call.
     */
    private fun setLoad(level: Int) {
        RecTuning.setLevel(this, level)
        refreshLoad()
        Toast.makeText(this,
            "부하: ${RecTuning.label(level)}" + if (ProcessState.running) " (다음 통화부터 적용)" else "",
            Toast.LENGTH_SHORT).show()
    }

    /**
     * Pairs each button with its level index 0 to 2; only the pair matching the stored level gets
     * the teal_soft background, and the others get color 0, which is fully transparent, so a level
     * outside 0 to 2 highlights none.
     */
    private fun refreshLoad() {
        val lv = RecTuning.level(this)
        listOf(0 to findViewById<Button>(R.id.p_load_low),
               1 to findViewById<Button>(R.id.p_load_mid),
               2 to findViewById<Button>(R.id.p_load_high)).forEach { (i, b) ->
            b.setBackgroundColor(if (i == lv)
                ContextCompat.getColor(this, R.color.teal_soft) else 0)
        }
    }

    /** Live free-memory readout. */
    private fun ramText(): String {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // Integer division by 1048576 truncates to whole MiB, e.g. 3,221,225,472 bytes reads as
        // 3072MB.
        val avail = mi.availMem / (1024 * 1024)
        val total = mi.totalMem / (1024 * 1024)
        val low = if (mi.lowMemory) "  ⚠메모리 부족" else ""
        return "여유 메모리: ${avail}MB / ${total}MB$low"
    }

    override fun onResume() {
        super.onResume()
        ProcessState.addListener(listener)
        // Renders once right away so the screen is current before any state change arrives.
        render()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops render from updating views while the screen is not in the
        // foreground.
        ProcessState.removeListener(listener)
    }

    private fun render() {
        val total = ProcessState.total
        val done = ProcessState.done
        // Running shows the processing label; a stopped run with a non-zero total shows the done
        // label; total 0 while idle shows the prompt to press start.
        queue.text = when {
            ProcessState.running -> "큐 진행  $done / $total  (처리 중)"
            total > 0 -> "큐 진행  $done / $total  (완료)"
            else -> "대기 중 — [전체 미처리 시작]을 누르세요"
        }
        // The max is forced to at least 1 so that a total of 0 still gives the bar a range; total
        // 0 and done 0 show an empty bar.
        pbQueue.max = if (total > 0) total else 1
        pbQueue.progress = done

        current.text = ProcessState.currentName.ifBlank { "—" }
        // The phase label is shown while running, and kept after the run
        // ends only when it reads "완료".
        phase.text = if (ProcessState.running || ProcessState.phase == "완료") ProcessState.phase else ""
        pbStt.progress = ProcessState.sttPct

        // Metric strip: STT percent + ETA, or summary tokens/s.
        val eta = ProcessState.sttEtaSec()
        val sb = StringBuilder()
        // Only these two phase labels produce metrics, and any other phase leaves the strip empty;
        // the ETA is appended only when positive, e.g. sttPct 40 and eta 90 gives "자막 40%  ·  남은
        // ~90s".
        when (ProcessState.phase) {
            "자막 생성" -> {
                sb.append("자막 ${ProcessState.sttPct}%")
                if (eta > 0) sb.append("  ·  남은 ~${eta}s")
            }
            "요약 생성" -> {
                // tokPerSec is formatted to one decimal, e.g. 12.345 shows as 12.3.
                sb.append("요약 ${ProcessState.sumTokens}토큰  ·  ${"%.1f".format(ProcessState.tokPerSec)} tok/s")
            }
        }
        metrics.text = sb.toString()

        log.text = ProcessState.log
        // The scroll is posted so it runs after the new text has been laid out; scrolling
        // immediately would use the old content height and stop short of the last line.
        logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }

        // Free-memory readout.
        findViewById<TextView>(R.id.p_ram).text = ramText()
    }
}
