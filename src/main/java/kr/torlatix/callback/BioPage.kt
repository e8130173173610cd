/*
 * Builds the public bio page URL from locally stored settings. The accessors read bp_ keys,
 * trimmed, and favLogo reads a boolean flag. buildUrl first checks ready, then adds only the
 * values that are filled in. It URL-encodes free text, adds https to bare links, and sends
 * template, background and image IDs only when they are on the allow lists or match the ID
 * pattern. The base address comes from Endpoints.biopage.
 */
package kr.torlatix.callback

import android.content.Context
import java.net.URLEncoder

/** 매장 바이오페이지 URL 조립. 연락처 설정과 분리된 bp_ 키를 쓴다. */
object BioPage {

    /**
     * tp is sent only for a non-blank value in this list, so the leading empty entry is never
     * emitted.
     */
    val TEMPLATES = listOf(
        "",
        "gen", "cafe", "food",                    // 일반 / 카페 / 식당
        "chicken", "bakery", "sushi", "bbq", "bar",
        "mart", "meat", "fruit",
        "salon", "nail", "health", "med", "pharm", "dental", "eye",
        "edu", "study", "tax", "law", "pc", "phone", "photo",
        "car", "move", "estate", "flower", "pet", "laundry",
        "fashion", "build",
    )
    val BACKGROUNDS = listOf(
        "", "soft", "teal", "cream", "latte", "peach", "amber", "rose", "lilac", "sage",
        "mint", "sky", "sand", "steel", "dots", "stripes", "aurora", "sunset", "blossom",
        "slate", "night", "ocean", "forest"
    )

    /**
     * A blank or malformed stored ID fails this match, so img or ph is simply left out.
     */
    private val ID_RE = Regex("^[A-Za-z0-9_-]{8,24}$")

    fun bio(ctx: Context) = Store.s(ctx, "bp_bio").trim()
    fun sns1Label(ctx: Context) = Store.s(ctx, "bp_sns1_label").trim()
    fun sns1Url(ctx: Context) = Store.s(ctx, "bp_sns1_url").trim()
    fun sns2Label(ctx: Context) = Store.s(ctx, "bp_sns2_label").trim()
    fun sns2Url(ctx: Context) = Store.s(ctx, "bp_sns2_url").trim()
    fun youtube(ctx: Context) = Store.s(ctx, "bp_youtube").trim()
    fun naverTalk(ctx: Context) = Store.s(ctx, "bp_naver_talk").trim()
    fun kakaoCh(ctx: Context) = Store.s(ctx, "bp_kakao_ch").trim()
    fun kakaoOpen(ctx: Context) = Store.s(ctx, "bp_kakao_open").trim()
    fun shop(ctx: Context) = Store.s(ctx, "bp_shop").trim()
    fun template(ctx: Context) = Store.s(ctx, "bp_tp").trim()
    fun bgStyle(ctx: Context) = Store.s(ctx, "bp_bg").trim()
    fun favLogo(ctx: Context) = Store.b(ctx, "bp_fav", false)
    fun logoId(ctx: Context) = Store.s(ctx, "bp_logo_id").trim()
    fun photoId(ctx: Context) = Store.s(ctx, "bp_photo_id").trim()
    fun foot(ctx: Context) = Store.s(ctx, "bp_foot").trim()

    /**
     * Any key is accepted, and the value is stored trimmed, just as the getters return it.
     */
    fun set(ctx: Context, key: String, v: String) {
        Store.setS(ctx, key, v.trim())
    }

    /** 유튜브 URL → 11자 id */
    fun youtubeId(url: String): String? {
        // A blank input returns null, so buildUrl adds no yt parameter.
        if (url.isBlank()) return null
        listOf(
            Regex("[?&]v=([A-Za-z0-9_-]{11})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
            Regex("/shorts/([A-Za-z0-9_-]{11})"),
            Regex("/embed/([A-Za-z0-9_-]{11})"),
        ).forEach { r -> r.find(url)?.let { return it.groupValues[1] } }
        if (Regex("^[A-Za-z0-9_-]{11}$").matches(url)) return url
        return null
    }

    private fun norm(u: String): String {
        val t = u.trim()
        return if (t.isNotBlank() && !t.contains("://")) "https://$t" else t
    }

    /** 공개할 내용이 하나라도 있으면 true */
    fun ready(ctx: Context): Boolean {
        // Bio, template, background, images and footer alone do not count, so a page with only
        // those gets a null URL.
        return StoreRoute.name(ctx).isNotBlank() ||
            StoreRoute.tel(ctx).isNotBlank() ||
            StoreRoute.addr(ctx).isNotBlank() ||
            sns1Url(ctx).isNotBlank() ||
            sns2Url(ctx).isNotBlank() ||
            youtube(ctx).isNotBlank() ||
            naverTalk(ctx).isNotBlank() ||
            kakaoCh(ctx).isNotBlank() ||
            kakaoOpen(ctx).isNotBlank() ||
            shop(ctx).isNotBlank()
    }

    fun buildUrl(ctx: Context): String? {
        if (!ready(ctx)) return null
        val p = ArrayList<String>()
        // Blank values are skipped, so unset fields leave no empty parameters.
        fun add(k: String, v: String) {
            if (v.isNotBlank()) p.add("$k=${enc(v)}")
        }
        add("n", StoreRoute.name(ctx))
        add("bio", bio(ctx))
        // Only digits, plus and hyphen are kept, e.g. "(02) 123-4567" becomes "02123-4567".
        add("t", StoreRoute.tel(ctx).replace(Regex("[^0-9+\\-]"), ""))
        add("a", StoreRoute.addr(ctx))
        // Coordinates are added unencoded, and only when parseCoord yields a pair.
        StoreRoute.parseCoord(StoreRoute.coord(ctx))?.let { (lat, lng) ->
            p.add("lat=$lat"); p.add("lng=$lng")
        }
        // The country code is added without encoding, and only when it has exactly two characters.
        if (StoreRoute.countryCode(ctx).length == 2) p.add("cc=${StoreRoute.countryCode(ctx)}")
        add("s1l", sns1Label(ctx)); add("s1u", norm(sns1Url(ctx)))
        add("s2l", sns2Label(ctx)); add("s2u", norm(sns2Url(ctx)))
        youtubeId(youtube(ctx))?.let { add("yt", it) }   // 비디오 id 만 넘긴다
        add("nt", norm(naverTalk(ctx)))
        add("kc", norm(kakaoCh(ctx)))
        add("ko", norm(kakaoOpen(ctx)))
        add("shop", norm(shop(ctx)))
        if (template(ctx).isNotBlank() && template(ctx) in TEMPLATES) p.add("tp=${template(ctx)}")
        if (bgStyle(ctx).isNotBlank() && bgStyle(ctx) in BACKGROUNDS) p.add("bg=${bgStyle(ctx)}")
        // 썸네일: 직접 올린 로고 ID가 있으면 그것을, 없으면 옵트인 시 fv=1 플래그.
        // ID 는 허용 문자(영숫자/-/_)뿐이라 인코딩하지 않는다.
        if (ID_RE.matches(logoId(ctx))) p.add("img=${logoId(ctx)}")
        else if (favLogo(ctx) && (shop(ctx).isNotBlank() || sns1Url(ctx).isNotBlank() || sns2Url(ctx).isNotBlank())) p.add("fv=1")
        // The photo ID is checked on its own, independent of the logo and favicon choice.
        if (ID_RE.matches(photoId(ctx))) p.add("ph=${photoId(ctx)}")
        add("ft", foot(ctx))
        return Endpoints.biopage(ctx) + "/b/?" + p.joinToString("&")
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+"; this turns it into %20, while a
     * literal plus was already encoded as %2B.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
