/*
 * Keeps a shop's route settings (name, address, coordinates, phone, global flag, country code)
 * under Store keys and turns them into a route link under the callback endpoint. Address lookup
 * runs on a background thread: the callback server's geocode endpoint is asked first, and
 * Nominatim is queried directly only when that request got no answer at all. Long links can be
 * shortened through the server, with a persisted cache of up to 16 entries keyed by a hash of the
 * long URL. geocodeAsync clears the stored country code and buildUrl reads it, so a lookup that
 * returns no code drops any earlier one from later links.
 */
package kr.torlatix.callback

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// 매장 설정 + 길안내 URL 생성
object StoreRoute {

    /**
     * Getters trim on read and setters trim on write, so stray whitespace never reaches parsing or
     * the built URL.
     */
    fun name(ctx: Context): String = Store.s(ctx, "route_name").trim()
    fun addr(ctx: Context): String = Store.s(ctx, "route_addr").trim()
    fun coord(ctx: Context): String = Store.s(ctx, "route_coord").trim()
    fun tel(ctx: Context): String = Store.s(ctx, "route_tel").trim()

    fun setName(ctx: Context, v: String) = Store.setS(ctx, "route_name", v.trim())
    fun setAddr(ctx: Context, v: String) = Store.setS(ctx, "route_addr", v.trim())
    fun setCoord(ctx: Context, v: String) = Store.setS(ctx, "route_coord", v.trim())
    fun setTel(ctx: Context, v: String) = Store.setS(ctx, "route_tel", v.trim())

    // 좌표 문자열 "lat,lng" → Pair, 형식 오류면 null
    fun parseCoord(s: String): Pair<Double, Double>? {
        // "37.5, 127.0" gives (37.5, 127.0). "1,2,3" has three parts, and an empty string has one,
        // so both give null. "91,0" is out of range and also gives null.
        val p = s.split(",").map { it.trim() }
        if (p.size != 2) return null
        val lat = p[0].toDoubleOrNull() ?: return null
        val lng = p[1].toDoubleOrNull() ?: return null
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return lat to lng
    }

    // 주소 없이 좌표만 있어도 유효한 길안내 입력으로 인정
    fun ready(ctx: Context): Boolean = addr(ctx).isNotBlank() || parseCoord(coord(ctx)) != null

    // === 주소→좌표 자동변환 (지오코딩 프록시) ===
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private const val UA = "CallbackApp/1.0 (+https://callback.example/callback/)"

    // global 모드: 지오코딩 mode=global, 아니면 mode=kr
    fun globalMode(ctx: Context): Boolean = Store.b(ctx, "route_global")
    fun setGlobalMode(ctx: Context, v: Boolean) = Store.setB(ctx, "route_global", v)

    // 주소 → 좌표(Pair). 별도 스레드에서 조회, 콜백도 그 스레드. 실패/좌표없음은 null.
    fun geocodeAsync(ctx: Context, address: String, cb: (Pair<Double, Double>?) -> Unit) {
        // The global flag is read once on the caller's thread, so calling setGlobalMode during a
        // lookup does not change the mode that lookup uses.
        val global = globalMode(ctx)
        val app = ctx.applicationContext
        // The code is cleared before the thread starts, so a failed or coordinate-less lookup
        // leaves no old country code behind for buildUrl.
        Store.setS(app, "route_cc", "")
        Thread {
            var result: Pair<Double, Double>? = null
            // This separates "the server answered without a result" from "the server could not be
            // reached". Only the second case falls back to Nominatim.
            var proxyAnswered = false
            try {
                // 기기 언어를 지오코더 힌트로 전달
                val lang = java.util.Locale.getDefault().language.ifBlank { "en" }
                // With global off and device language "ko", the query reads mode=kr&lang=ko&q=
                // followed by the encoded address.
                val url = Endpoints.callback(app) + "/api/geocode?mode=" + (if (global) "global" else "kr") +
                    "&lang=" + java.net.URLEncoder.encode(lang, "UTF-8") +
                    "&q=" + java.net.URLEncoder.encode(address, "UTF-8")
                http.newCall(Request.Builder().url(url).header("User-Agent", UA).get().build())
                    .execute().use { r ->
                        if (r.code == 404) {
                            // 404도 프록시 답변으로 처리 — OSM 직접조회 안 함
                            proxyAnswered = true
                        } else if (r.isSuccessful) {
                            // This is set before parsing. A missing body parses as {} and yields
                            // NaN coordinates, and malformed JSON throws into the empty catch. In
                            // both cases the result is null, with no fallback.
                            proxyAnswered = true  // 정상 답변(좌표 없음 포함) — OSM 직접조회 안 함
                            val o = org.json.JSONObject(r.body?.string() ?: "{}")
                            val lat = o.optDouble("lat", Double.NaN)
                            val lng = o.optDouble("lng", Double.NaN)
                            if (!lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0) {
                                result = lat to lng
                                // 응답에 2자리 국가코드가 있으면 저장
                                val c = o.optString("cc").trim().uppercase()
                                // A country code is stored only alongside valid coordinates, and
                                // only when it is exactly two characters after trimming and
                                // uppercasing.
                                if (c.length == 2) Store.setS(ctx.applicationContext, "route_cc", c)
                            }
                        }
                    }
            } catch (e: Exception) { }
            // 프록시 요청이 실패했을 때만 OSM 직접조회
            if (result == null && !proxyAnswered) result = nominatimDirect(app, address, if (global) "en" else "ko")
            // The callback runs on the worker thread, so UI code must switch threads itself.
            cb(result)
        }.start()
    }

    // 폴백: OSM Nominatim 직접 조회 (프록시 요청 실패 시)
    private fun nominatimDirect(ctx: Context, address: String, lang: String): Pair<Double, Double>? = try {
        val q = java.net.URLEncoder.encode(address, "UTF-8")
        val url = Endpoints.nominatim(ctx) + "/search?format=json&limit=1&accept-language=$lang&q=$q"
        http.newCall(Request.Builder().url(url).header("User-Agent", UA).get().build())
            .execute().use { r ->
                if (!r.isSuccessful) null else {
                    val arr = org.json.JSONArray(r.body?.string() ?: "[]")
                    if (arr.length() == 0) null else {
                        val o = arr.getJSONObject(0)
                        val lat = o.optString("lat").toDoubleOrNull(); val lon = o.optString("lon").toDoubleOrNull()
                        if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) lat to lon else null
                    }
                }
            }
    } catch (e: Exception) { null }

    // === 단축링크 ===
    // 캐시 키: 긴 URL의 SHA-256 hex 앞 16자
    private fun urlKey(u: String): String {
        val d = java.security.MessageDigest.getInstance("SHA-256").digest(u.toByteArray(Charsets.UTF_8))
        // A SHA-256 hash is 32 bytes, or 64 hex characters. Only the first 16 characters serve as
        // the key.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }
    // 캐시에 단축링크가 있으면 반환(네트워크 없음), 없으면 null
    fun cachedShortUrl(ctx: Context, longUrl: String): String? {
        val k = urlKey(longUrl)
        return try {
            val a = org.json.JSONArray(Store.s(ctx, "short_map").ifBlank { "[]" })
            for (i in 0 until a.length()) { val e = a.optJSONArray(i) ?: continue
                // A cached link counts only if it still starts with the current callback endpoint
                // plus "/s/". If the endpoint changes, old entries miss, and shortenAsync requests
                // a fresh link.
                if (e.length() >= 2 && e.optString(0) == k) return e.optString(1).takeIf { it.startsWith(Endpoints.callback(ctx) + "/s/") } }
            null
        } catch (e: Exception) { null }
    }
    private fun saveShortUrl(ctx: Context, longUrl: String, s: String) {
        val k = urlKey(longUrl)
        // The new pair goes first. Then up to 15 older entries with other keys are kept, so the
        // list holds at most 16, newest first. An older entry for the same URL is dropped. If the
        // stored JSON is corrupt, only the new pair is saved.
        val out = org.json.JSONArray().put(org.json.JSONArray().put(k).put(s))
        try {
            val a = org.json.JSONArray(Store.s(ctx, "short_map").ifBlank { "[]" })
            var c = 1
            for (i in 0 until a.length()) { val e = a.optJSONArray(i) ?: continue
                if (e.length() >= 2 && e.optString(0) != k && c < 16) { out.put(e); c++ } }
        } catch (e: Exception) {}
        Store.setS(ctx, "short_map", out.toString())
    }
    // 별도 스레드에서 단축링크 획득(캐시 or 신규 shorten). 콜백도 그 스레드, 실패면 null.
    fun shortenAsync(ctx: Context, longUrl: String, cb: (String?) -> Unit) {
        val app = ctx.applicationContext
        Thread {
            // A cache hit returns the link without any network call.
            cachedShortUrl(app, longUrl)?.let { cb(it); return@Thread }
            var s: String? = null
            try {
                val body = org.json.JSONObject().put("url", longUrl).toString()
                    .toRequestBody("application/json".toMediaType())
                http.newCall(Request.Builder().url(Endpoints.callback(app) + "/api/shorten")
                    .header("User-Agent", UA).post(body).build()).execute().use { r ->
                    if (r.isSuccessful) s = org.json.JSONObject(r.body?.string() ?: "{}").optString("short")
                        .takeIf { it.startsWith(Endpoints.callback(app) + "/s/") }
                }
            } catch (e: Exception) { }
            // Only a link with the expected prefix is cached. A failure or foreign link yields
            // null and nothing is stored.
            s?.let { saveShortUrl(app, longUrl, it) }
            cb(s)
        }.start()
    }

    /**
     * Locale.US keeps the decimal point a dot. For example, (37.5, 127.0) becomes "37.500000,
     * 127.000000".
     */
    fun formatCoord(lat: Double, lng: Double): String =
        String.format(java.util.Locale.US, "%.6f, %.6f", lat, lng)

    // 매장 설정 → 길안내 URL. 좌표는 유효할 때만 포함, 전화는 숫자/+/- 만 남김.
    // 빈 값은 생략. ready()가 거짓이면 null.
    fun buildUrl(ctx: Context): String? {
        if (!ready(ctx)) return null
        // The result has the form base + "/go/?" + parameters joined by "&".
        val sb = StringBuilder(Endpoints.callback(ctx) + "/go/").append("?")
        val parts = mutableListOf<String>()
        if (name(ctx).isNotBlank()) parts += "n=" + enc(name(ctx))
        if (addr(ctx).isNotBlank()) parts += "a=" + enc(addr(ctx))
        // Double.toString is used here, not formatCoord, so 37.5 becomes "lat=37.5".
        parseCoord(coord(ctx))?.let { (lat, lng) ->
            parts += "lat=" + lat.toString(); parts += "lng=" + lng.toString()
        }
        // For example, "02) 123-4567 ext" becomes "02123-4567". A plus sign survives here and enc
        // later turns it into %2B.
        val t = tel(ctx).replace(Regex("[^0-9+\\-]"), "")
        if (t.isNotBlank()) parts += "t=" + enc(t)
        // The country code is appended without encoding, and only when it has exactly two
        // characters.
        if (countryCode(ctx).length == 2) parts += "cc=" + countryCode(ctx)
        return sb.append(parts.joinToString("&")).toString()
    }

    fun countryCode(ctx: Context): String = Store.s(ctx, "route_cc").trim()
    /**
     * For example, " kor " is stored as "KO".
     */
    fun setCountryCode(ctx: Context, v: String) = Store.setS(ctx, "route_cc", v.trim().uppercase().take(2))

    // URL 인코딩 (URLEncoder는 공백을 '+'로 만드니 %20으로 치환)
    private fun enc(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
