package kr.torlatix.callback

import android.content.Context

object Blocklist {
    /** 자동 차단 매칭 — 숫자만 정규화해 일치하거나 차단 번호로 시작하면 해당. */
    fun match(ctx: Context, phone: String): BlockEntry? {
        val k = Db.onlyDigits(phone); if (k.isEmpty()) return null
        return Db.blocklist(ctx).firstOrNull {
            // Prefix match, so entry 02 also blocks 0212345678. Entries with no digits are
            // skipped, otherwise they would match every number.
            val b = Db.onlyDigits(it.phone); b.isNotEmpty() && (k == b || k.startsWith(b))
        }
    }

    /** 제외 목록 매칭 — 숫자만 정규화해 일치하거나 제외 번호로 시작하면 해당. */
    fun isExcluded(ctx: Context, phone: String): Boolean {
        val k = Db.onlyDigits(phone); if (k.isEmpty()) return false
        return Db.excludes(ctx).any {
            // Same prefix rule as match: entry 010 excludes every number starting with 010.
            val b = Db.onlyDigits(it.value); b.isNotEmpty() && (k == b || k.startsWith(b))
        }
    }
}
