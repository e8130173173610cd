/*
 * Shows one recorded call: loadDetail reads the call's row from RecDb by the callId passed in the
 * intent and fills in the header, summary, transcript, memo, category spinner and the list of
 * earlier calls from the same number. setupPlayer opens the call's file path in a MediaPlayer that
 * prepares asynchronously. After playback starts, the tick runnable checks the position every 200
 * ms and moves the seek bar, the time label and a five-line subtitle window built from the parsed
 * segments. Speed changes go through playbackParams. The OriginalDeleteHelper callback rebuilds
 * the player and the delete button after the original recording is deleted.
 */
package kr.torlatix.callback.rec

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import android.database.Cursor

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import kr.torlatix.callback.R

/**
 * 통화 1건의 상세. 메타(번호·시각·분류) + 요약/본문/메모 + 재생(배속·구간자막).
 * MediaPlayer + setPlaybackParams(speed) 로 배속을 적용하고,
 * 세그먼트(startMs) 기준으로 현재 구간 자막을 강조한다.
 */
class RecDetailActivity : AppCompatActivity() {

    /**
     * Stays -1 when the intent has no extra, and that value is passed as is to every RecDb call.
     */
    private var callId: Long = -1
    /**
     * Set by loadDetail and used to look up earlier calls from the same number.
     */
    private var phone: String? = null
    private var player: MediaPlayer? = null
    /**
     * changeSpeed keeps this between 1.0 and 3.0 in 0.05 steps, and togglePlay applies it each
     * time playback starts.
     */
    private var speed: Float = 1.0f

    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while the user drags the thumb, so tick does not move the seek bar under their finger.
     */
    private var seeking = false

    private lateinit var tvTime: TextView
    private lateinit var tvSpeed: TextView
    private lateinit var seek: SeekBar
    private lateinit var btnPlay: Button
    /**
     * The window holds five lines, and index 2 always shows the current segment.
     */
    private lateinit var subLines: List<TextView>
    private var subBox: View? = null
    private var segments = listOf<Seg>()
    /**
     * The last segment index drawn, so updateSubtitle only rewrites the text when the segment
     * changes; -1 forces the first draw.
     */
    private var curSegIdx = -1
    private lateinit var deleteHelper: OriginalDeleteHelper

    /**
     * Reposts itself every 200 ms even while paused, and only updates the views while playing.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the loop once the player is null.
            val p = player ?: return
            if (!seeking && p.isPlaying) {
                val pos = p.currentPosition
                seek.progress = pos
                tvTime.text = "${fmt(pos)} / ${fmt(p.duration)}"
                updateSubtitle(pos)
            }
            handler.postDelayed(this, 200)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rec_detail)
        callId = intent.getLongExtra(EXTRA_CALL_ID, -1)

        tvTime = findViewById(R.id.d_time)
        tvSpeed = findViewById(R.id.d_speed)
        seek = findViewById(R.id.d_seek)
        btnPlay = findViewById(R.id.d_play)
        subBox = findViewById(R.id.d_sub_box)
        // These must be assigned before loadDetail, because loadDetail calls updateSubtitle, which
        // writes into subLines.
        subLines = listOf(
            findViewById(R.id.d_sub_0), findViewById(R.id.d_sub_1), findViewById(R.id.d_sub_2),
            findViewById(R.id.d_sub_3), findViewById(R.id.d_sub_4),
        )

        // The first callback argument is ignored, and the message is shown whether or not the
        // deletion succeeded.
        deleteHelper = OriginalDeleteHelper(this) { _, deleted, msg ->
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            if (deleted) {
                setupPlayer()   // 사본으로 전환되어 플레이어를 새 경로로 다시 잡음
                refreshDeleteButton()
            }
        }

        loadDetail()
        setupPlayer()
        refreshDeleteButton()

        findViewById<Button>(R.id.d_delete_original).setOnClickListener { confirmDeleteOriginal() }
        btnPlay.setOnClickListener { togglePlay() }
        findViewById<Button>(R.id.d_spd_down).setOnClickListener { changeSpeed(-0.05f) }
        findViewById<Button>(R.id.d_spd_up).setOnClickListener { changeSpeed(+0.05f) }

        // 수동 메모 저장
        findViewById<Button>(R.id.d_memo_save).setOnClickListener {
            val v = findViewById<EditText>(R.id.d_memo).text.toString()
            // A blank memo is stored as null, which clears it.
            RecDb.get(this).setMemo(callId, v.ifBlank { null })
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }

        // 녹취록 공유
        findViewById<Button>(R.id.d_doc_share).setOnClickListener { shareTranscript() }

        // 처리하기 — 모델이 없으면 설정 화면, 있으면 처리 시작 후 처리 화면으로 이동
        findViewById<Button>(R.id.d_process).setOnClickListener {
            // Without the model nothing is queued, and only the setup screen opens.
            if (!ModelManager.isWhisperInstalled(this)) {
                startActivity(Intent(this, RecSetupActivity::class.java))
                return@setOnClickListener
            }
            // Queues only this call, as a one-element array.
            ProcessService.start(this, longArrayOf(callId))
            startActivity(Intent(this, RecProcessActivity::class.java))
        }

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user update the label here; tick sets progress with fromUser
                // false and writes the label itself.
                if (fromUser) tvTime.text = "${fmt(progress)} / ${fmt(player?.duration ?: 0)}"
            }
            override fun onStartTrackingTouch(s: SeekBar?) { seeking = true }
            // The player seeks once, when the drag ends, and the subtitle is updated at once
            // because tick only updates while playing.
            override fun onStopTrackingTouch(s: SeekBar?) {
                seeking = false
                val pos = s?.progress ?: 0
                player?.seekTo(pos)
                updateSubtitle(pos)
            }
        })
    }

    private fun loadDetail() {
        // With no row, only the not-found name is shown and the other views keep their layout
        // defaults.
        val c = RecDb.get(this).callDetail(callId) ?: run {
            findViewById<TextView>(R.id.d_name).text = "통화를 찾을 수 없습니다"
            return
        }
        // use closes the cursor even if filling the views throws.
        c.use {
            // 없는 컬럼이면 null
            fun Cursor.str(col: String): String? {
                val i = getColumnIndex(col)
                return if (i >= 0) getString(i) else null
            }

            // Falls back to the phone number and then to an empty string when there is no contact
            // name.
            val name = it.str("contact_name") ?: it.str("phone") ?: ""
            phone = it.str("phone")
            val phoneStr = phone ?: ""
            val at = it.str("called_at") ?: ""
            val dir = when (it.str("direction")) { "" -> ""; "out" -> ""; else -> "" }
            findViewById<TextView>(R.id.d_name).text = name
            findViewById<TextView>(R.id.d_meta).text =
                listOf(phoneStr, at, dir).filter { v -> v.isNotBlank() }.joinToString("")

            // 요약 + 본문 + 메모 + 구간(타임스탬프)
            val summary = it.str("summary")
            if (!summary.isNullOrBlank()) {
                findViewById<View>(R.id.d_summary_h).visibility = View.VISIBLE
                findViewById<TextView>(R.id.d_summary).text = summary
            }
            val transcript = it.str("transcript")
            if (!transcript.isNullOrBlank()) findViewById<TextView>(R.id.d_transcript).text = transcript
            val memo = it.str("memo")
            if (!memo.isNullOrBlank()) findViewById<EditText>(R.id.d_memo).setText(memo)
            // Drawing segment 0 here fills the subtitle window before playback starts.
            segments = parseSegments(it.str("segments"))
            if (segments.isNotEmpty()) {
                subBox?.visibility = View.VISIBLE
                updateSubtitle(0)
            }

            // 분류 스피너 — 저장 시 업무/사적 동반 갱신
            setupCategory(it.str("category"))

            // 같은 번호의 이전 통화 목록
            phone?.takeIf { p -> p.isNotBlank() }?.let { p -> loadPrevCalls(p) }
        }
    }

    private fun setupCategory(current: String?) {
        val sp = findViewById<Spinner>(R.id.d_category)
        // The two lists line up by position: position 0 is no category (null), and position i+1 is
        // CATEGORIES[i].
        val codes = listOf<String?>(null) + RecConfig.CATEGORIES.map { it.code }
        val labels = listOf("") + RecConfig.CATEGORIES.map { it.label }
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        var currentCode: String? = current
        // An unknown code gives indexOf -1, which is raised to 0, so the spinner falls back to the
        // no-category entry.
        sp.setSelection(codes.indexOf(current).coerceAtLeast(0))
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                val newCode = codes.getOrNull(position)
                // The listener also fires for the initial selection, and this check skips writing
                // to the database when the code has not changed.
                if (newCode == currentCode) return
                currentCode = newCode
                RecDb.get(this@RecDetailActivity).setCategory(callId, newCode)
                // 분류에 따라 업무 플래그 동반 갱신
                RecDb.get(this@RecDetailActivity).setWork(callId, !RecConfig.isPersonalCategory(newCode))
                Toast.makeText(this@RecDetailActivity, labels[position], Toast.LENGTH_SHORT).show()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private fun loadPrevCalls(ph: String) {
        val box = findViewById<LinearLayout>(R.id.d_prev_box)
        // Clearing first keeps a reload from adding duplicate rows.
        box.removeAllViews()
        var n = 0
        RecDb.get(this).callsByPhone(ph, callId).use { c ->
            val iId = c.getColumnIndex("id"); val iAt = c.getColumnIndex("called_at")
            val iLine = c.getColumnIndex("summary_line"); val iCat = c.getColumnIndex("category")
            while (c.moveToNext()) {
                n++
                val id = c.getLong(iId)
                val at = c.getString(iAt) ?: ""
                val line = c.getString(iLine)
                val cat = RecConfig.label(c.getString(iCat))
                val row = TextView(this).apply {
                    // The summary line goes on its own line, and only when it is not blank.
                    text = "$at$cat" + (if (line.isNullOrBlank()) "" else "\n$line")
                    textSize = 13f
                    setPadding(dp(4), dp(10), dp(4), dp(10))
                    isClickable = true
                    setOnClickListener {
                        // Each row captures its own id and opens another detail screen on top of
                        // this one.
                        startActivity(Intent(this@RecDetailActivity, RecDetailActivity::class.java).putExtra(EXTRA_CALL_ID, id))
                    }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                box.addView(row)
                // 구분선
                box.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
                    setBackgroundColor(0x22000000)
                })
            }
        }
        // The section header stays hidden when there are no rows.
        if (n > 0) {
            findViewById<View>(R.id.d_prev_h).visibility = View.VISIBLE
            findViewById<TextView>(R.id.d_prev_title).text = "$n)"
        }
    }

    /**
     * Truncates toward zero; at density 2.75, dp(10) = 27.5 becomes 27.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** 사본으로 전환돼 원본이 남아 있을 때만 삭제 버튼 표시 */
    private fun refreshDeleteButton() {
        val db = RecDb.get(this)
        val stream = db.streamPath(callId)
        val current = db.callFilePath(callId)
        // Hidden when either path is null or both are equal, so the button shows only for two
        // distinct stored paths.
        val show = stream != null && current != null && current != stream
        findViewById<Button>(R.id.d_delete_original).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun confirmDeleteOriginal() {
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("이 통화의 원본 녹음을 삭제합니다.\nOpus 사본은 그대로 유지되며, 재생·녹취록은 사본으로 계속 됩니다.\n\nAndroid 시스템 확인 창이 이어서 뜹니다. 가능한 경우 휴지통(30일 복구)으로 이동합니다.")
            .setPositiveButton(R.string.delete) { _, _ -> deleteHelper.requestDelete(callId) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 녹취록을 텍스트로 공유 */
    private fun shareTranscript() {
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        // The transcript is built off the main thread, any exception becomes null, and the result
        // is handled on the UI thread.
        Thread {
            val doc = runCatching { RecTranscript.build(this, callId) }.getOrNull()
            runOnUiThread {
                // A null or blank transcript only shows a toast, and nothing is shared.
                if (doc.isNullOrBlank()) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "")
                    putExtra(Intent.EXTRA_TEXT, doc)
                }
                startActivity(Intent.createChooser(send, ""))
            }
        }.start()
    }

    // ───── 구간 자막 ─────

    /** segments 저장 문자열 → 구간(startMs, endMs, text). endMs 가 없으면 startMs 로 대체 */
    private fun parseSegments(raw: String?): List<Seg> {
        // Expects one segment per line as start, end and text separated by tabs. Limit 3 keeps any
        // tabs inside the text. For example, "1500\tx\thi" gives Seg(1500, 1500, "hi"). Lines with
        // fewer than three fields or a non-numeric start are skipped.
        if (raw.isNullOrBlank()) return emptyList()
        val out = ArrayList<Seg>()
        for (ln in raw.split('\n')) {
            if (ln.isBlank()) continue
            val p = ln.split('\t', limit = 3)
            if (p.size < 3) continue
            val s = p[0].toLongOrNull() ?: continue
            out.add(Seg(s, p[1].toLongOrNull() ?: s, p[2]))
        }
        return out
    }

    /** 현재 재생 위치 기준으로 자막창(5줄: 현재±2)을 갱신 */
    private fun updateSubtitle(posMs: Int) {
        if (segments.isEmpty()) return
        // startMs <= 현재 위치인 마지막 구간 = 현재 발성
        var idx = segments.indexOfLast { it.startMs <= posMs }
        // A position before the first start shows segment 0 as the current one.
        if (idx < 0) idx = 0
        if (idx == curSegIdx) return
        curSegIdx = idx
        // subLines[2] = 현재, [0..4] = 현재±2
        for (off in -2..2) {
            val li = off + 2
            val si = idx + off
            subLines[li].text = if (si in segments.indices) segments[si].text else ""
        }
    }

    // ───── 재생 ─────

    private fun setupPlayer() {
        // With no stored path the method returns before touching the existing player.
        val path = RecDb.get(this).callFilePath(callId) ?: return
        runCatching { player?.release() }   // 사본으로 바꿀 때 이전 플레이어를 놓는다
        try {
            // prepareAsync returns at once, so the seek bar maximum and the duration label are set
            // only in the prepared listener.
            player = MediaPlayer().apply {
                setDataSource(this@RecDetailActivity, Uri.parse(path))
                setOnPreparedListener {
                    seek.max = it.duration
                    tvTime.text = "${fmt(0)} / ${fmt(it.duration)}"
                }
                setOnCompletionListener {
                    btnPlay.text = ""
                    // On completion the seek bar goes back to the start.
                    seek.progress = 0
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            tvTime.text = ""
        }
    }

    private fun togglePlay() {
        val p = player ?: return
        if (p.isPlaying) {
            p.pause()
            btnPlay.text = ""
        } else {
            // A speed the device rejects is ignored, and playback starts at the player's current
            // speed.
            runCatching { p.playbackParams = p.playbackParams.setSpeed(speed) }
            if (!p.isPlaying) p.start()
            btnPlay.text = ""
            // Starts the tick loop that follows the playback position.
            handler.post(tick)
        }
    }

    /** 배속 변경 — 0.05 단위, 1.0~3.0 */
    private fun changeSpeed(delta: Float) {
        // Clamping comes first, so 1.00 - 0.05 = 0.95 is raised back to 1.00.
        speed = (speed + delta).coerceIn(1.0f, 3.0f)
        // 부동소수 누적 오차 보정(0.05 단위로 반올림)
        speed = (Math.round(speed * 20f) / 20f)
        // After rounding, 1.15 shows as "1.15x".
        tvSpeed.text = String.format("%.2fx", speed)
        player?.let { p ->
            if (p.isPlaying) runCatching { p.playbackParams = p.playbackParams.setSpeed(speed) }
        }
    }

    private fun fmt(ms: Int): String {
        // Integer division drops the milliseconds, so 125000 ms becomes 125 s and shows as "2:05".
        val s = ms / 1000
        return String.format("%d:%02d", s / 60, s % 60)
    }

    override fun onPause() {
        super.onPause()
        // Playback stops when the screen leaves the foreground, and tick keeps running but changes
        // nothing while paused.
        player?.let { if (it.isPlaying) { it.pause(); btnPlay.text = "" } }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tick is removed before the player is released and cleared.
        handler.removeCallbacks(tick)
        runCatching { player?.release() }
        player = null
    }

    /**
     * Callers use this extra key, and so do the earlier-call rows when they open another call.
     */
    companion object { const val EXTRA_CALL_ID = "call_id" }
}
