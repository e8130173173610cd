/*
 * Persists event settings, six entity lists, forward settings and a map of last-send times, each
 * as a JSON string under its own Store key. Every read falls back to a default or an empty value
 * when the stored text is missing or does not parse, so callers never see a parse exception. The
 * list getters drop malformed items one by one, and the list setters overwrite the whole array.
 * Duplicate suppression relies on tryMarkSent, which joins recentlySent and markSent under the
 * object's lock.
 */
package kr.torlatix.callback

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 이벤트 설정·목록·전달 설정·최근 발송 기록 저장소 (Store 위 JSON) */
object Db {
    /**
     * These keys pick the defaults in eventDefault and form the stored key as "event_" plus the
     * key.
     */
    const val BLOCKED = "blocked"
    const val MISSED = "missed"
    const val FAILED = "failed"
    const val AFTER_OUT = "after_out"
    const val AFTER_RECV = "after_recv"
    const val SMS_REPLY = "sms_reply"

    // 이벤트 기본값 문구는 문자열 리소스에서 가져온다.
    private fun eventDefault(ctx: Context, key: String): EventConfig {
        fun s(id: Int): String = ctx.getString(id)
        // Only FAILED and AFTER_OUT set confirmSeconds here; the other keys keep EventConfig's own
        // default. An unknown key gets a bare EventConfig() with no title or body text.
        return when (key) {
            FAILED -> EventConfig(
                confirmSeconds = 20, dedupHours = 24,
                title = s(R.string.def_failed_title), body = s(R.string.def_failed_body)
            )
            MISSED -> EventConfig(
                dedupHours = 24,
                title = s(R.string.def_missed_title), body = s(R.string.def_missed_body)
            )
            BLOCKED -> EventConfig(
                dedupHours = 24,
                title = s(R.string.def_blocked_title), body = s(R.string.def_blocked_body)
            )
            AFTER_OUT -> EventConfig(
                confirmSeconds = 0, dedupHours = 24,
                title = s(R.string.def_after_out_title), body = s(R.string.def_after_out_body)
            )
            SMS_REPLY -> EventConfig(
                dedupHours = 24,
                title = s(R.string.def_sms_reply_title), body = s(R.string.def_sms_reply_body)
            )
            AFTER_RECV -> EventConfig(
                dedupHours = 24,
                title = s(R.string.def_after_recv_title), body = s(R.string.def_after_recv_body)
            )
            else -> EventConfig()
        }
    }

    fun getEvent(ctx: Context, key: String): EventConfig {
        // The default is built again on each call, so a change to the string resources takes
        // effect without touching stored data.
        val raw = Store.s(ctx, "event_$key")
        if (raw.isEmpty()) return eventDefault(ctx, key)
        return try {
            // The default is passed into fromJson as its second argument, and broken JSON falls
            // back to the full default.
            EventConfig.fromJson(JSONObject(raw), eventDefault(ctx, key))
        } catch (e: Exception) {
            eventDefault(ctx, key)
        }
    }

    fun saveEvent(ctx: Context, key: String, cfg: EventConfig) {
        Store.setS(ctx, "event_$key", cfg.toJson().toString())
    }

    // --- 배열 저장소 ---

    private fun arr(ctx: Context, key: String): JSONArray {
        // A corrupt stored array reads as empty, and the next save of that key replaces it.
        return try {
            JSONArray(Store.s(ctx, key, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
    }

    private fun saveArr(ctx: Context, key: String, a: JSONArray) {
        Store.setS(ctx, key, a.toString())
    }

    private fun <T> parse(a: JSONArray, f: (JSONObject) -> T?): List<T> {
        val out = mutableListOf<T>()
        for (i in 0 until a.length()) {
            // The try covers each item on its own. For [good, "x", good], "x" is not an object, so
            // getJSONObject throws and the result holds two items. Items that the mapper returns
            // as null are also dropped.
            try {
                val item = f(a.getJSONObject(i))
                if (item != null) out.add(item)
            } catch (e: Exception) { /* skip */
            }
        }
        return out
    }

    // blocklist
    fun blocklist(ctx: Context): List<BlockEntry> =
        parse(arr(ctx, "blocklist")) { BlockEntry.fromJson(it) }

    fun setBlocklist(ctx: Context, list: List<BlockEntry>) {
        // Replaces the stored array and keeps the list order. The other set* methods do the same.
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "blocklist", a)
    }

    // excludes
    fun excludes(ctx: Context): List<ExcludeEntry> =
        parse(arr(ctx, "excludes")) { ExcludeEntry.fromJson(it) }

    fun setExcludes(ctx: Context, list: List<ExcludeEntry>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "excludes", a)
    }

    // groups
    fun groups(ctx: Context): List<Group> =
        parse(arr(ctx, "groups")) { Group.fromJson(it) }

    fun setGroups(ctx: Context, list: List<Group>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "groups", a)
    }

    // templates
    fun templates(ctx: Context): List<Template> =
        parse(arr(ctx, "templates")) { Template.fromJson(it) }

    fun setTemplates(ctx: Context, list: List<Template>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "templates", a)
    }

    // mylinks
    fun myLinks(ctx: Context): List<MyLink> =
        parse(arr(ctx, "mylinks")) { MyLink.fromJson(it) }

    fun setMyLinks(ctx: Context, list: List<MyLink>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "mylinks", a)
    }

    // myimages
    fun myImages(ctx: Context): List<MyImage> =
        parse(arr(ctx, "myimages")) { MyImage.fromJson(it) }

    fun setMyImages(ctx: Context, list: List<MyImage>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "myimages", a)
    }

    // scheduled
    fun scheduled(ctx: Context): List<Scheduled> =
        parse(arr(ctx, "scheduled")) { Scheduled.fromJson(it) }

    fun setScheduled(ctx: Context, list: List<Scheduled>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }; saveArr(ctx, "scheduled", a)
    }

    // forward
    fun forward(ctx: Context, kind: String): ForwardConfig = try {
        // A missing key parses "{}", so fromJson runs on an empty object instead of failing.
        ForwardConfig.fromJson(JSONObject(Store.s(ctx, "forward_$kind", "{}")))
    } catch (e: Exception) {
        ForwardConfig()
    }

    fun saveForward(ctx: Context, kind: String, c: ForwardConfig) {
        Store.setS(ctx, "forward_$kind", c.toJson().toString())
    }

    // --- 중복 발송 방지 (최근 발송 시간 맵) ---
    // 최근 발송 시간을 (bucket + 번호)별로 기록한다.
    @Synchronized
    fun recentlySent(ctx: Context, bucket: String, phone: String, seconds: Long): Boolean {
        // A window of zero or less turns suppression off.
        if (seconds <= 0) return false
        val obj = lastSentMap(ctx)
        val t = obj.optLong(sentKey(bucket, phone), 0L)
        // No entry, or a zero entry, means there was never a send.
        if (t <= 0L) return false
        // Example: with seconds = 86400 and a send 3,600,000 ms ago, 3,600,000 < 86,400,000, so
        // the result is true.
        return System.currentTimeMillis() - t < seconds * 1000
    }

    @Synchronized
    fun markSent(ctx: Context, bucket: String, phone: String) {
        // The whole map is read and written back on each call, and entries are never removed, so
        // the map grows by one per new bucket and number pair.
        val obj = lastSentMap(ctx)
        obj.put(sentKey(bucket, phone), System.currentTimeMillis())
        Store.setS(ctx, "lastSent", obj.toString())
    }

    /** 원자적 체크+기록(synchronized): 최근 발송 없으면 기록하고 true(이 호출이 발송 권한),
     *  이미 최근 발송됐으면 false(발송 억제). 동시 호출에서 정확히 하나만 true. */
    @Synchronized
    fun tryMarkSent(ctx: Context, bucket: String, phone: String, seconds: Long): Boolean {
        // Both calls take the same Db monitor again, so no other synchronized Db call can run
        // between the check and the write.
        if (recentlySent(ctx, bucket, phone, seconds)) return false
        markSent(ctx, bucket, phone)
        return true
    }

    private fun lastSentMap(ctx: Context): JSONObject = try {
        JSONObject(Store.s(ctx, "lastSent", "{}"))
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Example: bucket "missed" with "+82 10-1234" gives "missed|82101234", so different spellings
     * of one number share an entry.
     */
    private fun sentKey(bucket: String, phone: String) =
        "$bucket|${onlyDigits(phone)}"

    /**
     * \D removes every non-digit, including a leading "+".
     */
    fun onlyDigits(s: String) = s.replace(Regex("\\D"), "")
}
