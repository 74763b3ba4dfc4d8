/*
 * Checks StoreBilling and RewardedAdManager when no purchase can succeed. purchaseFrom sets an
 * install source, initializes billing, and starts both products and a restore. It then idles the
 * main looper and asserts that nothing was unlocked, with no price, no paid flag and no persona
 * access. It returns how often onUnavailable fired, so each test can check the count or, where no
 * callback comes back, skip it.
 */
package com.fenmerel.app.ui

import android.app.Activity
import android.os.Looper
import com.fenmerel.app.AppRule
import com.fenmerel.app.R
import com.fenmerel.app.notification.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreBillingTest {
    @get:Rule val appRule = AppRule()
    /**
     * A plain Activity is built and moved to resumed on first use. Every call in one test shares
     * it.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Installs the app as if from [installer] (null: no store), then tries to buy and restore. */
    private fun purchaseFrom(installer: String?): Int {
        // With null, no install source is set, which is the no-store case.
        if (installer != null) {
            shadowOf(appRule.app.packageManager).setInstallSourceInfo(appRule.app.packageName, installer, installer)
        }
        StoreBilling.init(activity)
        var unavailable = 0
        var restored: Boolean? = null
        // Any call to onPurchased throws and fails the test. The first launch uses the default
        // product, the second ONETIME.
        StoreBilling.launchPurchase(activity, onPurchased = { error("no store stand-in sells") }, onUnavailable = { unavailable++ })
        StoreBilling.launchPurchase(activity, { error("no store stand-in sells") }, { unavailable++ }, PremiumProduct.ONETIME)
        StoreBilling.restorePurchases(activity) { restored = it }
        // Idling the main looper runs any posted callbacks before the results are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The restore must have answered, and answered false; null would mean it never called
        // back.
        assertEquals(false, restored)
        assertNull(StoreBilling.currentPriceLabel())
        assertFalse(AppSettings.isPaidUser(appRule.app))
        assertFalse(AppSettings.hasPersonaAccess(appRule.app))
        return unavailable
    }

    @Test
    fun noStoreReportsUnavailable() {
        // Both launches reported unavailable, so the count is 2.
        assertEquals(2, purchaseFrom(null))
        assertFalse(StoreBilling.isStoreInstall(appRule.app))
    }

    @Test
    fun galaxyStoreStandInSellsNothing() {
        assertEquals(2, purchaseFrom("com.sec.android.app.samsungapps"))
    }

    @Test
    fun oneStoreStandInSellsNothing() {
        // The ONE store manager drops a failed purchase flow without calling back.
        purchaseFrom("com.skt.skaf.OA00018282")
        // Only the lack of availability is checked here, not the callback count.
        assertFalse(StoreBilling.isAvailable())
    }

    @Test
    fun watchingAnAdWithoutOneLoadedUnlocksNothing() {
        RewardedAdManager.preload(activity)
        var rewarded = false
        // Without a loaded ad, show must not call the reward block, and it reports the ad as not
        // ready in a toast.
        RewardedAdManager.show(activity) { rewarded = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rewarded)
        assertEquals(activity.getString(R.string.persona_ad_not_ready), ShadowToast.getTextOfLatestToast())
        assertFalse(AppSettings.hasPersonaAccess(activity))
    }
}
