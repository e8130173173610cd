/*
 * Holds the progress of one processing run in volatile fields plus a text log capped at 200 lines,
 * written from worker threads and read by the screen. Each mutator updates its fields and then
 * posts a single callback to the main looper, and that callback calls every registered listener;
 * listeners read the fields themselves. begin resets the run counters and sets running, startCall
 * resets the per-call values and restarts the speech timer, and finish clears running and logs
 * done out of total.
 */
package kr.torlatix.callback.rec

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * 처리 진행 상태(큐·자막·요약·로그). ProcessWorker / ProcessService 가 쓰고 RecProcessActivity 가 그린다.
 * 변경마다 리스너를 메인 스레드에서 부른다.
 */
object ProcessState {
    private const val PHASE_STT = "자막 생성"
    private const val PHASE_SUM = "요약 생성"
    private const val MAX_LOG = 200

    @Volatile var running = false; private set
    @Volatile var phase = ""; private set
    @Volatile var total = 0; private set
    @Volatile var done = 0; private set
    @Volatile var currentName = ""; private set
    @Volatile var sttPct = 0; private set
    @Volatile var sumTokens = 0; private set
    @Volatile var tokPerSec = 0f; private set
    @Volatile var log = ""; private set
    @Volatile private var sttStart = 0L

    private val lines = ArrayDeque<String>()
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** 남은 자막 시간(초): 경과 × (100 − pct) / pct. */
    fun sttEtaSec(): Int {
        val p = sttPct
        // At 0 or 100 percent the estimate is 0, which also avoids dividing by zero. Example: 25
        // percent after 30 seconds gives 30 × 75 / 25 = 90 seconds left.
        if (p <= 0 || p >= 100) return 0
        val elapsed = (SystemClock.elapsedRealtime() - sttStart) / 1000
        return (elapsed * (100 - p) / p).toInt()
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    /**
     * Removal compares by identity, so the same lambda instance given to addListener must be
     * passed here.
     */
    fun removeListener(l: () -> Unit) { listeners.removeAll { it === l } }

    fun info(msg: String) { append(msg); changed() }

    fun begin(total: Int) {
        this.total = total; done = 0; running = true
        phase = ""; currentName = ""; sttPct = 0; sumTokens = 0; tokPerSec = 0f
        changed()
    }

    fun startCall(index: Int, name: String) {
        currentName = name; sttPct = 0; sumTokens = 0; tokPerSec = 0f
        phase = PHASE_STT; sttStart = SystemClock.elapsedRealtime()
        append("[$index/$total] $name")
        changed()
    }

    fun sttProgress(pct: Int) { sttPct = pct.coerceIn(0, 100); changed() }

    fun sumProgress(tokens: Int, tokPerSec: Float) {
        phase = PHASE_SUM; sumTokens = tokens; this.tokPerSec = tokPerSec; changed()
    }

    fun callDone() { done++; changed() }

    fun callError(name: String) { done++; append("실패: $name"); changed() }

    fun finish() { running = false; phase = "완료"; append("완료 ($done/$total)"); changed() }

    /**
     * The deque is guarded by its own lock, and log is rebuilt in full on every append. Once 200
     * lines are exceeded, the oldest lines are dropped first.
     */
    private fun append(line: String) = synchronized(lines) {
        lines.addLast(line)
        while (lines.size > MAX_LOG) lines.removeFirst()
        log = lines.joinToString("\n")
    }

    /**
     * Listeners run later on the main thread, so they may see values newer than the change that
     * posted them.
     */
    private fun changed() { main.post { listeners.forEach { it() } } }
}
