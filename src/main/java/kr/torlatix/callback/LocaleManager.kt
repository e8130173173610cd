/*
 * Keeps the chosen language code under one key in Store and builds a Context with that locale in
 * wrap. current and setLang read and write the code, where an empty string means the device
 * default. wrap turns the code into a Locale through localeFor, and displayName maps a code to its
 * label from LANGS.
 */
package kr.torlatix.callback

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** 다국어(언어) 설정 저장/적용.
 *  - 선택한 언어를 Store에 저장하고, wrap 에서 저장된 로케일을 적용한 Context를 만든다.
 */
object LocaleManager {

    const val KEY = "app_lang"

    // code "" => 시스템(기기 기본) / 그 외는 로케일 태그
    val LANGS: List<Pair<String, String>> = listOf(
        "en" to "English",
        "ko" to "한국어",
        "ja" to "日本語",
        "zh-rCN" to "中文（简体）",
        "zh-rTW" to "中文（繁體）",
        "es" to "Español",
        "de" to "Deutsch",
        "pt" to "Português",
        "fr" to "Français",
        "it" to "Italiano",
        "ru" to "Русский",
        "in" to "Bahasa Indonesia",
        "vi" to "Tiếng Việt",
        "th" to "ไทย",
        "tr" to "Türkçe",
        "hi" to "हिन्दी",
        "pl" to "Polski",
        "nl" to "Nederlands",
        "ar" to "العربية"
    )

    fun current(ctx: Context): String = Store.s(ctx, KEY, "")

    fun setLang(ctx: Context, code: String) { Store.setS(ctx, KEY, code) }

    /** 저장된 언어가 있으면 그 로케일을 적용한 Context로 교체, 없거나 실패하면 base 그대로 */
    fun wrap(base: Context): Context {
        // Any read failure counts as no saved language, so wrap returns base unchanged.
        val saved = try { Store.s(base, KEY, "") } catch (_: Exception) { "" }
        if (saved.isNotBlank()) {
            try {
                val loc = localeFor(saved)
                // This sets the process-wide default as well, so Locale.getDefault() follows the
                // saved language for the whole app, not only the returned Context.
                Locale.setDefault(loc)
                val cfg = Configuration(base.resources.configuration)
                cfg.setLocale(loc)
                return base.createConfigurationContext(cfg)
            } catch (_: Exception) { }
        }
        return base
    }

    /**
     * The two Chinese entries use resource-qualifier style codes, so they map to fixed locales
     * instead of being passed to Locale as a language.
     */
    private fun localeFor(code: String): Locale = when (code) {
        "zh-rCN" -> Locale.SIMPLIFIED_CHINESE
        "zh-rTW" -> Locale.TRADITIONAL_CHINESE
        else -> Locale(code) // "en","ko",... 언어만 지정
    }

    fun displayName(ctx: Context, code: String): String {
        if (code.isBlank()) return ctx.getString(R.string.lang_system)
        // Codes not in LANGS fall back to the code itself, e.g. "xx" displays as "xx".
        return LANGS.firstOrNull { it.first == code }?.second ?: code
    }
}
