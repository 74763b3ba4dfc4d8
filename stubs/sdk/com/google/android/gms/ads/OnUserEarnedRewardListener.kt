// Stand-in for the Google Mobile Ads SDK (not served by the registry): never called, since no ad is ever shown.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
