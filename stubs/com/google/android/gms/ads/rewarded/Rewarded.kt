// Stand-in for AdMob rewarded ads (not served by any registry here): every load fails, so no
// ad is ever shown and no reward is ever earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(act: Activity, l: OnUserEarnedRewardListener) {
        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(LoadAdError(3, "No ad"))
    }

    companion object {
        @JvmStatic fun load(ctx: Context, adUnitId: String, req: AdRequest, cb: RewardedAdLoadCallback) =
            cb.onAdFailedToLoad(LoadAdError(3, "No fill: ads are not available"))
    }
}
