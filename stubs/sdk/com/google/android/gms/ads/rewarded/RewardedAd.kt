// Stand-in for the Google Mobile Ads SDK (not served by the registry): every load reports no fill,
// so no rewarded ad is ever shown and no reward is ever earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Never reached (load never succeeds); shows nothing and earns nothing.
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: RewardedAdLoadCallback) {
            callback.onAdFailedToLoad(LoadAdError("No fill: the ads SDK stand-in loads no ads"))
        }
    }
}
