/*
 * Keeps an event log for the app as one JSON array in a private file under filesDir. log loads the
 * array, appends a timestamped entry, prunes it and writes it back. entries, count, toCsv and
 * viewText all read the pruned list, newest first, and label turns each stored type key into
 * display text. Only log and clear are synchronized on this object. I/O and parse errors are
 * swallowed, so an unreadable file reads as an empty history.
 */
package kr.torlatix.callback

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object History {
    private const val FILE = "history.json"
    /**
     * Entries whose timestamp "t" is older than this many days are dropped each time prune runs,
     * which happens on every log and every entries call.
     */
    private const val MAX_DAYS = 90L        // 3개월
    /**
     * After the age filter, prune keeps only the newest this-many entries.
     */
    private const val MAX_COUNT = 5000      // 안전상 상한

    /**
     * This is a whole-file read-modify-write. Locking keeps two concurrent log calls from both
     * loading the old array and one overwriting the other's entry. Any exception silently drops
     * the new entry.
     */
    @Synchronized
    fun log(ctx: Context, type: String, phone: String, note: String = "") {
        try {
            val arr = load(ctx)
            arr.put(JSONObject()
                .put("t", System.currentTimeMillis())
                .put("type", type)
                .put("phone", phone)
                .put("note", note))
            save(ctx, prune(arr))
        } catch (e: Exception) { }
    }

    /**
     * Pruning here only filters the returned list and never rewrites the file; the file shrinks
     * only on the next log. Array elements that are not JSON objects are skipped.
     */
    fun entries(ctx: Context): List<JSONObject> {
        val arr = try { prune(load(ctx)) } catch (e: Exception) { JSONArray() }
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out.sortedByDescending { it.optLong("t") }
    }

    /**
     * Builds and sorts the full entry list just to measure its size.
     */
    fun count(ctx: Context) = entries(ctx).size

    @Synchronized
    fun clear(ctx: Context) {
        try { File(ctx.filesDir, FILE).delete() } catch (e: Exception) { }
    }

    /**
     * Unknown or empty type keys fall back to the generic history menu string rather than failing.
     */
    fun label(ctx: Context, type: String): String = ctx.getString(when (type) {
        "after_out" -> R.string.nav_after_out
        "missed" -> R.string.nav_missed
        "after_recv" -> R.string.nav_after_recv
        "blocked" -> R.string.nav_blocked
        "fwd_sms" -> R.string.nav_fwd_sms
        "fwd_noti" -> R.string.nav_fwd_noti
        "group" -> R.string.nav_group_send
        "scheduled" -> R.string.nav_scheduled
        "sms_reply" -> R.string.nav_sms_reply
        "failed" -> R.string.nav_failed
        "fwd_missed" -> R.string.nav_fwd_missed
        else -> R.string.menu_history
    })

    /** 최신순 전체 이력을 CSV 문자열로 */
    fun toCsv(ctx: Context): String {
        // Time is formatted in the device's default locale and time zone, so the same file exports
        // differently on different devices.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val sb = StringBuilder("datetime,type,number,note\n")
        for (e in entries(ctx)) {
            sb.append(csv(fmt.format(Date(e.optLong("t")))))
                .append(",").append(csv(label(ctx, e.optString("type"))))
                .append(",").append(csv(e.optString("phone")))
                .append(",").append(csv(e.optString("note")))
                .append("\n")
        }
        return sb.toString()
    }

    /** 미리보기용 평문 (최신순 일부) */
    fun viewText(ctx: Context, limit: Int = 200): String {
        val list = entries(ctx)
        // An empty history returns a localized placeholder rather than an empty string.
        if (list.isEmpty()) return ctx.getString(R.string.history_empty)
        val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        return list.take(limit).joinToString("\n") { e ->
            val ph = e.optString("phone").let { if (it.isBlank()) "" else " · $it" }
            val nt = e.optString("note").let { if (it.isBlank()) "" else " ($it)" }
            "${fmt.format(Date(e.optLong("t")))} · ${label(ctx, e.optString("type"))}$ph$nt"
        }
    }

    private fun load(ctx: Context): JSONArray {
        val f = File(ctx.filesDir, FILE)
        if (!f.exists()) return JSONArray()
        // Malformed JSON yields an empty array, so the next log rewrites the file with only the
        // new entry.
        return try { JSONArray(f.readText()) } catch (e: Exception) { JSONArray() }
    }

    private fun save(ctx: Context, arr: JSONArray) {
        try { File(ctx.filesDir, FILE).writeText(arr.toString()) } catch (e: Exception) { }
    }

    private fun prune(arr: JSONArray): JSONArray {
        // MAX_DAYS is a Long, so the product is computed in Long: 90 × 86,400,000 = 7,776,000,000
        // ms, which would overflow Int.
        val cutoff = System.currentTimeMillis() - MAX_DAYS * 24L * 60 * 60 * 1000
        val keep = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optLong("t") >= cutoff) keep.add(o)
        }
        // Sorting before take ensures the count cap removes the oldest entries, not arbitrary
        // ones.
        keep.sortByDescending { it.optLong("t") }
        val out = JSONArray()
        for (o in keep.take(MAX_COUNT)) out.put(o)
        return out
    }

    /**
     * Wraps a field in double quotes only if it contains a comma, quote or newline, and doubles
     * inner quotes. For example, a"b becomes "a""b".
     */
    private fun csv(s: String): String =
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            "\"" + s.replace("\"", "\"\"") + "\"" else s
}
