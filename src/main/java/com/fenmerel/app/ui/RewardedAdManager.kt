package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.fenmerel.app.R
import com.fenmerel.app.notification.AppSettings
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Rewarded ad behind the persona-locked dialog's "watch an ad" choice. One ad is kept loaded;
 * only an earned reward unlocks premium for 24 hours.
 */
object RewardedAdManager {

    private const val TAG = "RewardedAdManager"

    private const val AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID"

    /** The loaded ad waiting to be shown, or null. Each ad is shown at most once. */
    private var rewardedAd: RewardedAd? = null

    /** True while a load is in flight, so repeated preload calls start only one request. */
    private var isLoading = false

    /** Loads a rewarded ad and keeps it when it loads. Does nothing if one is loaded or loading. */
    fun preload(context: Context) {
        if (rewardedAd != null || isLoading) return
        isLoading = true
        // The application context is used so the load holds no Activity.
        RewardedAd.load(
            context.applicationContext,
            AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    isLoading = false
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    rewardedAd = null
                    isLoading = false
                    Log.w(TAG, "Rewarded ad failed to load: ${error.message}")
                }
            },
        )
    }

    /**
     * Shows the loaded ad. Only an earned reward unlocks premium for 24 hours and then calls
     * [onRewarded]; closing the ad early grants nothing. With no ad loaded, a toast says so and a
     * new load starts.
     */
    fun show(activity: Activity, onRewarded: () -> Unit) {
        val ad = rewardedAd
        if (ad == null) {
            Toast.makeText(activity, activity.getString(R.string.persona_ad_not_ready), Toast.LENGTH_SHORT).show()
            preload(activity)
            return
        }
        // Cleared before showing so the same ad is never shown twice.
        rewardedAd = null
        ad.show(activity, OnUserEarnedRewardListener { _ ->
            AppSettings.unlockPremiumFor24Hours(activity)
            onRewarded()
        })
        preload(activity)
    }
}
