package kr.torlatix.callback

import android.content.Context

/** 무료 이용 기간 만료 임박 알림 — 기한(usageUntil)마다 한 번. 옵션 "expiry_alert"로 끈다. */
object ExpiryAlert {
    private const val DAYS = 3

    fun maybeNotify(ctx: Context) {
        if (UsageManager.isPro(ctx) || !Store.b(ctx, "expiry_alert", true)) return
        val days = UsageManager.remainDays(ctx)
        // The deadline itself is the key, so an ad extension (new deadline) may alert again later.
        val deadline = Store.usageUntil(ctx).toString()
        if (days > DAYS || Store.s(ctx, "expiry_alert_for") == deadline) return
        Store.setS(ctx, "expiry_alert_for", deadline)
        Notif.result(ctx, ctx.getString(R.string.expiry_noti_title), ctx.getString(R.string.expiry_noti_body, days))
    }
}
