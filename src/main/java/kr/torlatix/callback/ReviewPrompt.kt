/*
 * Decides when to ask for a Play in-app review. onAppOpen records the first launch time once and
 * counts app opens; maybeAsk asks only when both values pass their thresholds and no earlier
 * request falls within 60 days.
 */
package kr.torlatix.callback

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * 인앱 리뷰(Play In-App Review API) 요청.
 */
object ReviewPrompt {
    private const val FIRST = "firstLaunchAt"
    private const val ASKED = "reviewAskedAt"
    private const val OPENS = "appOpenCount"
    private const val DAY = 86_400_000L

    fun onAppOpen(ctx: Context) {
        val now = System.currentTimeMillis()
        // A stored value of "0", or one that does not parse, counts as no first launch yet.
        if ((Store.s(ctx, FIRST, "0").toLongOrNull() ?: 0L) == 0L) Store.setS(ctx, FIRST, now.toString())
        Store.setI(ctx, OPENS, Store.i(ctx, OPENS, 0) + 1)
    }

    // 설치 7일+, 실행 8회+, 마지막 요청 후 60일 경과 시에만 요청
    fun maybeAsk(act: Activity) {
        val now = System.currentTimeMillis()
        val first = Store.s(act, FIRST, "0").toLongOrNull() ?: 0L
        val asked = Store.s(act, ASKED, "0").toLongOrNull() ?: 0L
        if (first == 0L || now - first < 7 * DAY) return
        if (Store.i(act, OPENS, 0) < 8) return
        if (asked != 0L && now - asked < 60 * DAY) return
        // The request time is stored before the review API is called, so a failed request still
        // waits 60 days.
        Store.setS(act, ASKED, now.toString())
        try {
            val mgr = ReviewManagerFactory.create(act)
            mgr.requestReviewFlow().addOnCompleteListener { t ->
                if (t.isSuccessful && !act.isFinishing) {
                    try {
                        mgr.launchReviewFlow(act, t.result)
                    } catch (e: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
