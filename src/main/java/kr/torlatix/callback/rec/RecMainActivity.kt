/*
 * Runs the main screen of a call-recording app: it lists stored calls and offers scanning,
 * processing, settings and AI model setup. Persistent state lives in RecDb as string settings: the
 * chosen folder URI, the one-time disclosure flag and the one-time setup redirect flag. A scan
 * runs on a worker thread that combines MediaStore discovery, an optional folder scan, contact
 * backfill and folder detection, then reports back on the UI thread. The list is rebuilt from
 * RecDb.searchAdvanced using the debounced search text and the spinner category, and each row
 * opens the detail screen for its call id.
 */
package kr.torlatix.callback.rec

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kr.torlatix.callback.R

/* ============== 메인 (통합 목록 + 설정) ============== */
class RecMainActivity : AppCompatActivity() {

    /**
     * A persistable read grant is taken so the tree URI stays readable after a restart. doScan
     * later reads the stored URI to decide whether to run the folder scan. A cancelled picker
     * delivers null and changes nothing.
     */
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            db.setSetting(ScanWorker.KEY_TREE_URI, uri.toString())
            refreshFolder()
            tvStatus.text = "폴더 지정됨 — [스캔]을 눌러 통화를 가져오세요"
        }
    }
    /**
     * Results are ignored. A scan without permission shows up only as the failure text in doScan.
     */
    private val askPerms = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    private lateinit var db: RecDb
    private lateinit var tvFolder: TextView
    private lateinit var tvStatus: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var spCategory: Spinner
    private lateinit var cardSetup: View
    /**
     * Holds the pending delayed refresh so the next keystroke can cancel it.
     */
    private var searchRunnable: Runnable? = null
    private val searchHandler = android.os.Handler(android.os.Looper.getMainLooper())
    // 카테고리 스피너: 인덱스 0 = 전체(필터 없음), 1.. = RecConfig.CATEGORIES
    private val catCodes: List<String?> = listOf<String?>(null) + RecConfig.CATEGORIES.map { it.code }

    /**
     * db and all lateinit views must be assigned before setupSearch, refreshFolder and refreshList
     * touch them. refreshList runs here and again in onResume, so a launch builds the list at
     * least twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = RecDb.get(this)
        setContentView(R.layout.activity_rec_main)
        tvFolder = findViewById(R.id.tv_folder)
        tvStatus = findViewById(R.id.tv_status)
        listContainer = findViewById(R.id.list_container)
        etSearch = findViewById(R.id.et_search)
        spCategory = findViewById(R.id.sp_category)
        cardSetup = findViewById(R.id.card_setup)
        findViewById<Button>(R.id.btn_scan).setOnClickListener { doScan() }
        findViewById<Button>(R.id.btn_process).setOnClickListener { doProcess() }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsHubActivity::class.java))
        }
        cardSetup.setOnClickListener { openSetup() }
        setupSearch()
        maybeShowDisclosure()  // 권한 안내(최초 1회) 후 권한 요청
        refreshFolder()
        refreshList()
        // 이미 받은 모델 자동 활성화
        Thread { WhisperStt.activateIfReady(this); LlamaSummary.activateIfReady(this) }.start()
        // 모델이 빠졌으면(첫 설치/누락) 백그라운드로 받기 시작
        if (!modelsReady()) ModelDownloadWorker.enqueue(this)
        RecScheduler.apply(this)
        // 첫 실행이고 AI 모델이 없으면 설치 안내 화면으로 자동 안내(한 번만)
        if (db.getSetting("setup_prompted") != "1" && !modelsReady()) {
            // The flag is written before opening setup, so the redirect happens once even if the
            // user leaves without installing.
            db.setSetting("setup_prompted", "1")
            openSetup()
        }
    }

    private fun openSetup() { startActivity(Intent(this, RecSetupActivity::class.java)) }

    /**
     * Both the speech and the summary model must be installed for this to be true.
     */
    private fun modelsReady(): Boolean =
        ModelManager.isWhisperInstalled(this) && ModelManager.isGemmaInstalled(this)

    /**
     * The card hides only when both models exist; otherwise the hint names what is missing. For
     * example, Whisper present and Gemma absent gives "요약 AI".
     */
    private fun refreshSetupCard() {
        val stt = ModelManager.isWhisperInstalled(this)
        val sum = ModelManager.isGemmaInstalled(this)
        if (stt && sum) {
            cardSetup.visibility = View.GONE
        } else {
            cardSetup.visibility = View.VISIBLE
            val missing = when {
                !stt && !sum -> "음성인식·요약 AI"
                !stt -> "음성인식"
                else -> "요약 AI"
            }
            findViewById<TextView>(R.id.tv_setup_hint).text = "$missing 설치가 필요합니다. 눌러서 설치 →"
        }
    }

    /**
     * Once consent is stored, permissions are requested on every launch without the dialog. "나중에"
     * leaves the flag unset and requests nothing, so the dialog returns next launch. The dialog is
     * not cancelable, so a button must be chosen.
     */
    private fun maybeShowDisclosure() {
        if (db.getSetting("disclosure_shown") == "1") { requestPerms(); return }
        AlertDialog.Builder(this)
            .setTitle("필요한 권한 안내")
            .setMessage("405 통화녹음이 동작하려면 아래 권한이 필요합니다:\n\n" +
                "• 연락처 — 전화번호를 이름으로 표시\n" +
                "• 전화·통화기록 — 수신 번호·통화 정보 파악\n" +
                "• 오디오·저장소 — 폰에 저장된 통화 녹음 파일 읽기\n" +
                "• 알림 — 처리 완료·수신 정보 표시\n\n" +
                "녹음과 데이터는 폰 안에서만 처리되며, 우리 서버로 전송되지 않습니다.")
            .setPositiveButton("동의하고 계속") { _, _ ->
                db.setSetting("disclosure_shown", "1")
                requestPerms()
            }
            .setNegativeButton("나중에", null)
            .setCancelable(false)
            .show()
    }

    /**
     * The same five permissions are requested every time. Grants are not checked first.
     */
    private fun requestPerms() {
        val p = mutableListOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        askPerms.launch(p.toTypedArray())
    }

    /**
     * A null or blank stored value counts as no folder.
     */
    private fun refreshFolder() {
        val uri = db.getSetting(ScanWorker.KEY_TREE_URI)
        tvFolder.text = if (uri.isNullOrBlank()) "녹음 폴더가 지정되지 않았습니다"
            else "녹음 폴더: $uri"
    }

    /**
     * The four steps run one after another. Each is wrapped so that a throw in one does not stop
     * the rest. Only the MediaStore step signals failure with -1; the others fall back to 0 or an
     * empty map.
     */
    private fun doScan() {
        tvStatus.text = "통화 녹음 찾는 중…"
        val ctx = this
        Thread {
            // MediaStore 자동 발견이 기본 경로
            val auto = try { RecMediaScanner.scanAndRegister(ctx) } catch (_: Exception) { -1 }
            // 폴더 SAF 스캔은 폴더가 지정된 경우에만 시도
            val folder = try {
                // The folder scan runs only when a tree URI is stored; otherwise it contributes 0.
                val t = db.getSetting(ScanWorker.KEY_TREE_URI)
                if (t.isNullOrBlank()) 0 else ScanWorker.scanAndRegister(ctx)
            } catch (_: Exception) { 0 }
            // 백필: 연락처 정보 보강
            val fixed = try { RecMediaScanner.backfillContacts(ctx) } catch (_: Exception) { 0 }
            // 녹음 폴더 감지: 폴더별 녹음 개수
            val detected = try { RecMediaScanner.detectFolders(ctx) } catch (_: Exception) { emptyMap() }
            // View updates must return to the main thread.
            runOnUiThread {
                val parts = mutableListOf<String>()
                // Failure is reported only when the MediaStore step threw and the folder step gave
                // 0, whether unset, thrown or empty.
                val firstFail = auto < 0 && folder == 0
                if (firstFail) parts += "찾기 실패 — 권한을 확인하세요"
                else {
                    // The -1 failure marker is clamped away before adding. For example, auto=-1
                    // and folder=3 gives 3 new calls.
                    val sum = (auto.coerceAtLeast(0)) + folder
                    parts += if (sum == 0) "새로 가져온 통화 없음" else "신규 통화 ${sum}건 가져옴"
                }
                if (fixed > 0) parts += "연락처 ${fixed}건 보강"
                var status = parts.joinToString(" · ")
                // Shows the three folders with the most recordings, each shown by its last path
                // segment. For example, "/storage/emulated/0/Recordings/Call" with 12 files
                // becomes "Call(12)".
                if (detected.isNotEmpty()) {
                    // 녹음이 많은 폴더 상위 3개
                    status += "\n감지된 녹음 폴더: " + detected.entries
                        .sortedByDescending { it.value }
                        .take(3)
                        .joinToString(" · ") { it.key.substringAfterLast('/') + "(${it.value})" }
                }
                tvStatus.text = status
                refreshList()
            }
        }.start()
    }

    private fun doProcess() {
        // AI 모델이 없으면 처리하지 말고 설치 화면으로 안내
        val ok = ModelManager.isWhisperInstalled(this)
        // Only the speech model gates processing here, unlike modelsReady, which also requires the
        // summary model.
        if (!ok) {
            tvStatus.text = "AI 음성인식 모델 설치가 필요합니다 — 설치 화면으로 이동합니다."
            openSetup()
            return
        }
        // The service is started first, then the progress screen is opened.
        ProcessService.start(this, null)
        startActivity(Intent(this, RecProcessActivity::class.java))
    }

    // ---- 검색/필터 ----
    private fun setupSearch() {
        // Labels line up with catCodes. Position 0, "전체 분류", maps to a null code, and position i
        // maps to CATEGORIES[i-1].
        val labels = listOf("전체 분류") + RecConfig.CATEGORIES.map { it.label }
        spCategory.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spCategory.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) = refreshList()
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 300ms 디바운스 — 빠른 타이핑에서 매번 리스트 다시 그리지 않음
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // Each change cancels the previous pending refresh and posts a new one, so
                // refreshList runs only after 300 ms without typing. It runs on the main looper.
                searchRunnable = Runnable { refreshList() }.also { searchHandler.postDelayed(it, 300) }
            }
        })
    }

    // ---- 통합 통화 리스트 (검색 지원) ----
    private fun refreshList() {
        // The list is cleared and rebuilt from scratch. The query runs synchronously on the main
        // thread.
        listContainer.removeAllViews()
        // Empty or whitespace-only text becomes null, which means no text filter.
        val q = etSearch.text?.toString()?.trim().orEmpty().ifBlank { null }
        val sel = spCategory.selectedItemPosition
        // getOrNull turns an invalid position such as -1 into null, which means no category
        // filter.
        val category = catCodes.getOrNull(sel)
        var count = 0
        // Only the query text and category arguments are set. `use` closes the cursor even if row
        // building throws.
        db.searchAdvanced(null, null, q, null, null, category, null).use { c ->
            val iId = c.getColumnIndex("id"); val iN = c.getColumnIndex("contact_name")
            val iP = c.getColumnIndex("phone"); val iA = c.getColumnIndex("called_at")
            val iS = c.getColumnIndex("status"); val iSum = c.getColumnIndex("summary_line")
            val iCat = c.getColumnIndex("category")
            while (c.moveToNext()) {
                count++
                val id = c.getLong(iId)
                // The display name falls back to the phone number, then to a placeholder.
                val name = c.getString(iN) ?: c.getString(iP) ?: "알 수 없음"
                val at = c.getString(iA) ?: ""
                val status = c.getString(iS)
                // summary_line is read only if the cursor has that column; the other columns are
                // read without that check.
                val line = if (iSum >= 0) c.getString(iSum) else null
                val cat = RecConfig.label(c.getString(iCat))
                addRow(id, name, at, status, cat, line)
            }
        }
        if (count == 0) {
            val empty = TextView(this).apply {
                // Distinguishes an empty filtered result (text entered or a specific category
                // chosen) from having no calls at all.
                text = if (q != null || sel > 0) "검색 결과가 없습니다." else "가져온 통화가 없습니다."
                setTextColor(ContextCompat.getColor(context, R.color.muted))
                setPadding(dp(4), dp(16), dp(4), 0)
            }
            listContainer.addView(empty)
        }
    }

    /**
     * Builds a vertical card with up to three rows and appends it to listContainer. Tapping it
     * passes the call id to RecDetailActivity.
     */
    private fun addRow(id: Long, name: String, at: String, status: String?, category: String, summary: String?) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
            isClickable = true
            setOnClickListener {
                startActivity(Intent(this@RecMainActivity, RecDetailActivity::class.java).putExtra(RecDetailActivity.EXTRA_CALL_ID, id))
            }
        }
        // 1행: 이름 + 상태 배지
        val row1 = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        row1.addView(TextView(this).apply {
            text = name
            setTextColor(ContextCompat.getColor(context, R.color.ink))
            textSize = 15f; setTypeface(typeface, android.graphics.Typeface.BOLD)
            // Zero width with weight 1 lets the name take the remaining space, which keeps the
            // status pill at the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        // Pill style and text both come from RecUi.statusPill for the raw status, which may be
        // null.
        row1.addView(TextView(this).also { pill ->
            val (k, text) = RecUi.statusPill(status)
            RecUi.setPill(pill, text, k)
        })
        card.addView(row1)
        // 2행: 시간 + 분류 칩
        card.addView(TextView(this).apply {
            // Blank parts are dropped so no stray separator appears. For example, at="" with
            // category "상담" shows just "상담".
            text = listOf(at, category).filter { it.isNotBlank() }.joinToString("  ·  ")
            setTextColor(ContextCompat.getColor(context, R.color.muted)); textSize = 12f
            setPadding(0, dp(3), 0, 0)
        })
        // 3행(있을 때): 한 줄 요약
        if (!summary.isNullOrBlank()) {
            card.addView(TextView(this).apply {
                text = summary
                setTextColor(ContextCompat.getColor(context, R.color.ink)); textSize = 13f
                // Long summaries are cut to two lines with an ellipsis.
                setPadding(0, dp(5), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
        }
        listContainer.addView(card)
    }

    /**
     * Converts dp to pixels, truncating. For example, 14 dp at density 2.75 gives 38.5, which
     * becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Refreshing here makes returning from setup, detail or processing screens show current model
     * state and call data. The setup card is refreshed only here.
     */
    override fun onResume() {
        super.onResume()
        refreshSetupCard()
        refreshList()
    }
}
