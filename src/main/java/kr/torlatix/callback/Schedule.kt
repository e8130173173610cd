package kr.torlatix.callback

import java.util.Calendar
import java.util.TimeZone

/** 한국시간(Asia/Seoul) 기준 사용금지 요일·시간 판정. 시각은 HH:MM, 자정 넘김 지원. */
object Schedule {
    private fun nowKst(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))

    // "H:MM" 또는 "HH:MM" 형식만 분 단위로 변환하고, 그 외 형식은 null.
    private fun toMin(t: String): Int? =
        if (!t.matches(Regex("^\\d{1,2}:\\d{2}$"))) null else t.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    fun allowed(banDays: List<Int>, banStart: String, banEnd: String): Boolean {
        val c = nowKst()
        // Calendar counts Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
        val dow = c.get(Calendar.DAY_OF_WEEK) - 1 // 0=일..6=토
        if (dow in banDays) return false
        // A bad or empty time turns off only the hour ban; banned days still apply.
        val s = toMin(banStart) ?: return true
        val e = toMin(banEnd) ?: return true
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        if (s <= e) {
            // Both ends count as banned. For 22:00–06:00 (1320, 360), 23:30 and 06:00 are banned.
            if (now in s..e) return false
        } else {
            if (now >= s || now <= e) return false // 자정 넘김 구간
        }
        return true
    }
}
