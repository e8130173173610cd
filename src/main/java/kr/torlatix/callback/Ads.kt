/*
 * Holds AdMob setup back until a UMP consent check allows ads, then keeps at most one rewarded ad
 * cached. init requests a consent update and may show a form; whenever ads can be requested,
 * initAds runs once, initializes MobileAds and starts the first load. load fills or clears the
 * shared rewarded field, and showRewarded uses that ad and reloads after dismissal or failure.
 */
package kr.torlatix.callback

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/** AdMob 래퍼 — UMP 동의 확인 후 초기화. 보상형 광고 1종. */
object Ads {
    /**
     * Set before MobileAds.initialize, so repeated consent callbacks from init cannot initialize
     * or load twice.
     */
    private var initialized = false
    private var rewarded: RewardedAd? = null
    // 보상형 광고 단위 ID
    private const val REWARDED_UNIT = "ca-app-pub-3940256099942544/5224354917"

    /** Activity에서 호출 — 필요하면 동의 폼을 띄우고, 광고 요청이 가능하면 Ads 초기화 */
    fun init(activity: Activity) {
        val ci = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        // The success and failure callbacks both end in the same canRequestAds check, so a failed
        // update still initializes ads if earlier consent allows them.
        ci.requestConsentInfoUpdate(activity, params, {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { _ ->
                if (ci.canRequestAds()) initAds(activity.applicationContext)
            }
        }, { _ -> if (ci.canRequestAds()) initAds(activity.applicationContext) })
        // 이미 동의된 경우 즉시 초기화
        if (ci.canRequestAds()) initAds(activity.applicationContext)
    }

    @Synchronized
    private fun initAds(ctx: Context) {
        if (initialized) return
        initialized = true
        MobileAds.initialize(ctx) {}
        load(ctx)
    }

    fun load(ctx: Context) {
        RewardedAd.load(ctx, REWARDED_UNIT, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) { rewarded = ad }
            override fun onAdFailedToLoad(error: LoadAdError) { rewarded = null }
        })
    }

    /** 보상형 표시 — 보상을 받았으면 onReward(), 광고 없음/실패면 onUnavailable() */
    fun showRewarded(activity: Activity, onReward: () -> Unit, onUnavailable: () -> Unit) {
        val ad = rewarded
        // With no cached ad, the caller gets onUnavailable at once, and a load starts for the next
        // attempt.
        if (ad == null) { onUnavailable(); load(activity); return }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { rewarded = null; load(activity) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                rewarded = null; load(activity); onUnavailable()
            }
        }
        // onReward runs only from the earned-reward listener; a dismissal without a reward only
        // clears and reloads.
        ad.show(activity) { _ -> onReward() }
    }
}
