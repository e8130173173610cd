package kr.torlatix.callback

import java.util.Calendar
import java.util.TimeZone

/** 메시지 변형(보낼 내용)의 적용 시간대 결정.
 *  - match: 현재 시각(KST)에 맞는 가장 첫 변형 반환(없으면 null).
 *  - conflicts: 후보가 기존 변형들과 시간대가 겹치는지 검사(자기 자신 제외). */
object Variants {

    private fun toMin(t: String): Int? {
        if (!t.matches(Regex("^\\d{1,2}:\\d{2}$"))) return null
        val p = t.split(":"); return p[0].toInt() * 60 + p[1].toInt()
    }
    /**
     * Empty days means the variant applies every day.
     */
    private fun daysOf(v: MsgVariant): Set<Int> = if (v.days.isEmpty()) (0..6).toSet() else v.days.toSet()
    /**
     * 22:00–02:00 becomes (1320, 1440) and (0, 120). Equal start and end gives an empty span that
     * never matches or overlaps.
     */
    private fun segs(s: Int, e: Int): List<Pair<Int, Int>> =
        if (s <= e) listOf(s to e) else listOf(s to 24 * 60, 0 to e)  // 자정 넘기면 두 구간으로

    fun overlaps(a: MsgVariant, b: MsgVariant): Boolean {
        if (daysOf(a).intersect(daysOf(b)).isEmpty()) return false  // 적용 요일이 겹치는 날이 없으면 충돌 아님
        val sa = toMin(a.start) ?: return false; val ea = toMin(a.end) ?: return false
        val sb = toMin(b.start) ?: return false; val eb = toMin(b.end) ?: return false
        for ((x1, x2) in segs(sa, ea)) for ((y1, y2) in segs(sb, eb))
            // End is exclusive, so 09:00–10:00 and 10:00–11:00 do not overlap.
            if (x1 < y2 && y1 < x2) return true
        return false
    }

    /** 후보(candidate) 저장 시 기존 변형[selfIndex 제외]과 시간대가 겹치는지. */
    fun conflicts(list: List<MsgVariant>, candidate: MsgVariant, selfIndex: Int): Boolean =
        list.withIndex().any { (i, v) -> i != selfIndex && overlaps(v, candidate) }

    /** 현재 KST 시각 기준 매칭 변형(요일+시간대). */
    fun match(list: List<MsgVariant>): MsgVariant? {
        if (list.isEmpty()) return null
        val c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))
        // Calendar counts Sunday as 1, so subtracting 1 fits daysOf's 0..6.
        val dow = c.get(Calendar.DAY_OF_WEEK) - 1   // 0=Sun..6=Sat
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // The first matching variant in list order wins.
        for (v in list) {
            if (!daysOf(v).contains(dow)) continue
            val s = toMin(v.start) ?: continue
            val e = toMin(v.end) ?: continue
            for ((a, b) in segs(s, e)) if (now in a until b) return v
        }
        return null
    }
}
