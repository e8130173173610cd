package kr.torlatix.callback

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 앱 사용기한 정책.
 *
 * - 광고를 보면 사용기한 연장 (AD_EXTEND_DAYS 일 +)
 * - 남은 일수는 최대 MAX_REMAIN_DAYS 일
 * - PRO 는 기한·개수 제한 없음
 */
object UsageManager {

    const val FREE_TEMPLATE_MAX = 15
    const val FREE_MYLINK_MAX = 3
    const val FREE_MYIMAGE_MAX = 3
    const val AD_EXTEND_DAYS = 7                              // 광고 1회 연장 일수
    const val MAX_REMAIN_DAYS = 60                            // 남은 일수 상한

    // 베타 기능 스위치
    const val BETA = false
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000).
     */
    private const val DAY = 86_400_000L
    // 베타 종료 시점 (KST 2026-07-30 23:59:59)
    val BETA_EXPIRY = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul")).run {
        // Clears every field, milliseconds included, so the expiry lands exactly on the set
        // second.
        clear()
        set(2026, Calendar.JULY, 30, 23, 59, 59)
        timeInMillis
    }

    fun isPro(ctx: Context): Boolean = Store.b(ctx, "pro", false)
    fun templateMax(ctx: Context): Int = if (isPro(ctx)) Int.MAX_VALUE else FREE_TEMPLATE_MAX
    fun myLinkMax(ctx: Context): Int = if (isPro(ctx)) Int.MAX_VALUE else FREE_MYLINK_MAX
    fun myImageMax(ctx: Context): Int = if (isPro(ctx)) Int.MAX_VALUE else FREE_MYIMAGE_MAX

    /**
     * A past deadline gives 0, never a negative, so remainDays and isActive read expiry as 0 left.
     */
    fun remainMillis(ctx: Context): Long =
        (Store.usageUntil(ctx) - System.currentTimeMillis()).coerceAtLeast(0L)

    /** 남은 사용일(올림). 만료면 0. */
    fun remainDays(ctx: Context): Int = kotlin.math.ceil(remainMillis(ctx).toDouble() / DAY).toInt()

    /** 버튼/프로그램 동작 허용 여부 (PRO 또는 사용기한 남음) */
    fun isActive(ctx: Context): Boolean = isPro(ctx) || remainMillis(ctx) > 0

    /** 광고 시청 후: 사용기한을 +AD_EXTEND_DAYS (최대 현재+MAX 일로 상한). 새 남은 일수 반환 */
    @Synchronized
    fun extendByAd(ctx: Context): Int {
        val now = System.currentTimeMillis()
        // An expired deadline restarts from now rather than from the past, and an over-long stored
        // one is first cut to the cap.
        val curr = Store.usageUntil(ctx).coerceIn(now, now + MAX_REMAIN_DAYS * DAY)   // 하한은 현재 시각
        // With 58 days left, adding 7 gives 65, which is capped at 60.
        val newUntil = (curr + AD_EXTEND_DAYS * DAY).coerceIn(now, now + MAX_REMAIN_DAYS * DAY)
        Store.setUsageUntil(ctx, newUntil)
        return remainDays(ctx)
    }

    /** 사용기한 표시용 문자열 */
    fun untilText(ctx: Context): String {
        val until = Store.usageUntil(ctx)
        // A deadline of 0 or less is taken as never set.
        if (until <= 0) return ctx.getString(R.string.usage_unset)
        val f = SimpleDateFormat(ctx.getString(R.string.usage_date_format), Locale.getDefault())
        return f.format(Date(until))
    }
}
