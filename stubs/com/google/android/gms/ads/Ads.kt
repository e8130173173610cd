// Stand-in for AdMob (play-services-ads, not served by any registry here): no ad ever loads.
package com.google.android.gms.ads

import android.content.Context

class InitializationStatus

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }

object MobileAds {
    /**
     * Calls back at once inside this call, unlike the real SDK, which initializes asynchronously.
     */
    @JvmStatic fun initialize(ctx: Context, l: OnInitializationCompleteListener) =
        l.onInitializationComplete(InitializationStatus())
}

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(item: com.google.android.gms.ads.rewarded.RewardItem) }
