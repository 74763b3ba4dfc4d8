package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Resolves which in-app store to use at runtime, based on the package that
 * installed this build, then delegates the billing API
 * ([launchPurchase] / [restorePurchases]) to [BillingManager] ([Store.PLAY]),
 * [SamsungBillingManager] ([Store.SAMSUNG]), or [OneStoreBillingManager]
 * ([Store.ONE_STORE]).
 *
 * Builds whose installer package is none of these get [Store.NONE] —
 * [isAvailable] is always false, [currentPriceLabel] always null, purchases
 * report unavailable and restores report false.
 */
object StoreBilling {

    private enum class Store { PLAY, SAMSUNG, ONE_STORE, NONE }

    /**
     * Stays NONE until init runs. Before then the billing calls behave as for an unsupported
     * installer: unavailable, no price, and restores report false.
     */
    private var resolvedStore: Store = Store.NONE

    /**
     * getInstallSourceInfo exists only from API 30 (R), so older releases use the deprecated
     * lookup. Any exception yields null, which storeFor maps to NONE.
     */
    private fun installerPackageName(context: Context): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    } catch (_: Exception) {
        null
    }

    fun init(context: Context) {
        val appContext = context.applicationContext
        // The store is resolved once here, and the billing methods below read this cached value.
        // isStoreInstall and storePageIntent instead query the installer again on every call.
        resolvedStore = storeFor(appContext)
        when (resolvedStore) {
            Store.PLAY -> BillingManager.init(context)
            Store.SAMSUNG -> SamsungBillingManager.init(context)
            Store.ONE_STORE -> OneStoreBillingManager.init(context)
            Store.NONE -> {}
        }
    }

    /**
     * A null installer, from a sideload or a failed lookup, matches no branch and falls through to
     * NONE.
     */
    private fun storeFor(context: Context): Store = when (installerPackageName(context)) {
        PACKAGE_GOOGLE_PLAY -> Store.PLAY
        PACKAGE_GALAXY_STORE -> Store.SAMSUNG
        in PACKAGES_ONE_STORE -> Store.ONE_STORE
        else -> Store.NONE
    }

    /** True when this build was installed from a supported app store (Play/Galaxy/One Store). */
    fun isStoreInstall(context: Context): Boolean = storeFor(context.applicationContext) != Store.NONE

    /**
     * Store product-page intent for the store that installed this app. Null when the installer
     * isn't a supported store.
     */
    fun storePageIntent(context: Context): Intent? {
        val uri = when (storeFor(context.applicationContext)) {
            Store.PLAY -> "market://details?id=${context.packageName}"
            Store.SAMSUNG -> "samsungapps://ProductDetail/${context.packageName}"
            Store.ONE_STORE -> "onestore://common/product/0001008983"
            Store.NONE -> return null
        }
        // FLAG_ACTIVITY_NEW_TASK lets this intent be started from a non-Activity context, such as
        // the application context.
        return Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun isAvailable(): Boolean = when (resolvedStore) {
        Store.PLAY -> BillingManager.isAvailable
        Store.SAMSUNG -> SamsungBillingManager.isAvailable
        Store.ONE_STORE -> OneStoreBillingManager.isAvailable()
        Store.NONE -> false
    }

    fun currentPriceLabel(product: PremiumProduct = PremiumProduct.MONTHLY): String? = when (resolvedStore) {
        Store.PLAY -> BillingManager.currentPriceLabel(product)
        Store.SAMSUNG -> SamsungBillingManager.currentPriceLabel(product)
        Store.ONE_STORE -> OneStoreBillingManager.currentPriceLabel(product)
        Store.NONE -> null
    }

    fun launchPurchase(
        activity: Activity,
        onPurchased: () -> Unit,
        onUnavailable: () -> Unit,
        product: PremiumProduct = PremiumProduct.MONTHLY
    ) {
        when (resolvedStore) {
            Store.PLAY -> BillingManager.launchPurchase(activity, product, onPurchased, onUnavailable)
            Store.SAMSUNG -> SamsungBillingManager.launchPurchase(activity, product, onPurchased, onUnavailable)
            Store.ONE_STORE -> OneStoreBillingManager.launchPurchase(activity, product, onPurchased, onUnavailable)
            // With no store, onPurchased is never called, and the caller only ever sees
            // onUnavailable.
            Store.NONE -> onUnavailable()
        }
    }

    fun restorePurchases(context: Context, onResult: ((Boolean) -> Unit)? = null) {
        when (resolvedStore) {
            Store.PLAY -> BillingManager.restorePurchases(context, onResult)
            Store.SAMSUNG -> SamsungBillingManager.restorePurchases(context, onResult)
            Store.ONE_STORE -> OneStoreBillingManager.restorePurchases(context, onResult)
            // The callback still fires, with false, so a caller waiting on a restore result always
            // gets one.
            Store.NONE -> onResult?.invoke(false)
        }
    }

    private const val PACKAGE_GOOGLE_PLAY = "com.android.vending"
    private const val PACKAGE_GALAXY_STORE = "com.sec.android.app.samsungapps"
    private val PACKAGES_ONE_STORE = setOf(
        "com.skt.skaf.OA00018282",
        "com.kt.olleh.storefront",
        "com.kt.olleh.istore",
        "com.lguplus.appstore",
        "android.lgt.appstore"
    )
}
