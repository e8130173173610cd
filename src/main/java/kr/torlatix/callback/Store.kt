package kr.torlatix.callback

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.Throws
import org.json.JSONException
import org.json.JSONObject

/**
 * 설정/기록 저장소 + JSON 백업·복원 + 무료체험(사용기간) 관리.
 * SharedPreferences "torlatix_callback_lite" 에 평탄하게 저장한다.
 */
object Store {

    private const val FILE = "torlatix_callback_lite"

    /** 백업 스키마 버전 — 복원 시 호환성 검사 기준. */
    const val SCHEMA_VERSION = 1

    /** 복원 제외 키: 자동백업 내부값, 프로, 사용기간(무료체험) 상태, 문자 감시 위치. */
    private val SKIP_IMPORT = setOf("autobackup_tree", "autobackup_last_at", "pro", "usageUntil", "init", "watch_last_sms", "watch_last_mms")

    fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ─── 사용기간(무료체험) ─────────────────────────────────────

    /** 사용기간 만료 시각(epoch 밀리초)을 반환한다. 0이면 미설정. */
    fun usageUntil(ctx: Context): Long =
        sp(ctx).getLong("usageUntil", 0L)

    /** usageUntil를 v로 설정한다. */
    fun setUsageUntil(ctx: Context, v: Long) =
        sp(ctx).edit().putLong("usageUntil", v).apply()

    /**
     * 첫 실행 시 7일 사용기간을 1회 설정한다.
     */
    fun ensureInitialized(ctx: Context) {
        val p = sp(ctx)
        // The "init" flag limits the trial to one grant, and it is skipped on import so a restore
        // cannot reset it.
        if (!p.getBoolean("init", false)) {
            p.edit()
                .putBoolean("init", true)
                .putLong("usageUntil", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000)
                .apply()
        }
    }

    // ─── 설정 접근 ──────────────────────────────────────────────

    fun b(ctx: Context, k: String, def: Boolean = false): Boolean = sp(ctx).getBoolean(k, def)
    fun setB(ctx: Context, k: String, v: Boolean) { sp(ctx).edit().putBoolean(k, v).apply() }
    fun i(ctx: Context, k: String, def: Int = 0): Int = sp(ctx).getInt(k, def)
    fun setI(ctx: Context, k: String, v: Int) { sp(ctx).edit().putInt(k, v).apply() }
    fun s(ctx: Context, k: String, def: String = ""): String = sp(ctx).getString(k, def) ?: def
    fun setS(ctx: Context, k: String, v: String) { sp(ctx).edit().putString(k, v).apply() }

    /** 1씩 증가하는 고유 요청 코드를 반환한다. */
    @Synchronized
    fun nextReqCode(ctx: Context): Int {
        // With the default of 1000, the first code is 1001. The stored counter keeps codes rising
        // across restarts.
        val v = i(ctx, "schedReqSeq", 1000) + 1
        setI(ctx, "schedReqSeq", v)
        return v
    }

    // ─── JSON 백업·복원 ──────────────────────────────────────────

    /** 전체 설정 + 백업 메타(_meta)를 JSON으로 내보낸다. 프로(pro) 값은 백업에 포함하지 않음. */
    @Throws(JSONException::class)
    fun exportJson(ctx: Context): JSONObject {
        val out = JSONObject()
        for ((k, v) in sp(ctx).all) {
            // 백업 제외: _meta(아래서 따로 기록), pro
            if (k == "_meta" || k == "pro") continue
            out.put(k, v)
        }
        out.put("_meta", JSONObject()
            .put("schema", SCHEMA_VERSION)
            .put("appVersion", appVersion(ctx))
            .put("at", System.currentTimeMillis()))
        return out
    }

    /**
     * JSON에서 설정을 복원한다.
     * 스키마 버전이 현재 버전보다 높으면 INCOMPATIBLE을 반환한다.
     * 그 외에는 값 타입(Boolean/Int/Long/Double/String)을 보존하며 _meta와 복원 제외 키는 건너뛴다.
     */
    fun importJson(ctx: Context, o: JSONObject): ImportResult {
        return try {
            // 누락 schema는 버전1 취급 — 현재 스키마보다 순방향(초과)일 때만 호환성 차단
            val schema = o.optJSONObject("_meta")?.optInt("schema", 1) ?: 1
            if (schema > SCHEMA_VERSION) return ImportResult.INCOMPATIBLE
            val e = sp(ctx).edit()
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                if (k == "_meta" || k in SKIP_IMPORT) continue
                // A Double becomes a Float and may lose precision. Any other type is stored as its
                // string form.
                when (val v = o.get(k)) {
                    is Boolean -> e.putBoolean(k, v)
                    is Int -> e.putInt(k, v)
                    is Long -> e.putLong(k, v)
                    is Double -> e.putFloat(k, v.toFloat()) // JSON 실수는 Double로 읽힘
                    else -> e.putString(k, v.toString())
                }
            }
            // Edits stay staged until this call, so an exception earlier returns FAIL with nothing
            // written.
            e.apply()
            ImportResult.OK
        } catch (x: Exception) { ImportResult.FAIL }
    }

    /** 설치된 앱의 버전명을 반환한다(백업 메타용). 실패 시 빈 문자열. */
    fun appVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (x: Exception) { "" }
}
