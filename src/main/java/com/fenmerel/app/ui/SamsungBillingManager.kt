/*
 * Wraps the Samsung in-app purchase helper for one monthly subscription and one one-time product,
 * and keeps premium state in AppSettings. init creates the helper once, caches price details and
 * restores ownership; the other entry points return early or report unavailable until it has run.
 * A purchase flows from startPayment to handlePurchase, which verifies it with a server on a
 * background thread before acknowledging it and recording ownership. Restore reads owned items
 * first and checks the subscription list only when the one-time product is not owned.
 */
package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.fenmerel.app.BuildConfig
import com.fenmerel.app.notification.AppSettings
import com.samsung.android.sdk.iap.lib.constants.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object SamsungBillingManager {

    /**
     * Subscription id; the product query, verification and owned-list check all compare against
     * it.
     */
    const val PRODUCT_ID = "premium_monthly"

    private val ONETIME_PRODUCT_ID = PremiumProduct.ONETIME.productId

    /**
     * Null until init runs; being set makes further init calls no-ops and makes isAvailable true.
     */
    private var iapHelper: IapHelper? = null
    private var appContext: Context? = null
    /**
     * Filled asynchronously, so price labels stay null until the product query succeeds.
     */
    private var cachedProduct: ProductVo? = null
    private var cachedOneTimeProduct: ProductVo? = null
    /**
     * Results from helper callbacks and the verification thread are posted here so UI callbacks
     * run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 有効期限を解析できないときに使う暫定の猶予期間 */
    private const val UNPARSEABLE_EXPIRY_GRACE_MS = 48L * 60 * 60 * 1000

    private val dateFormats = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy.MM.dd HH:mm:ss",
        "yyyy.MM.dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
    ).map { pattern ->
        SimpleDateFormat(pattern, Locale.US).apply {
            // GMT with strict parsing, so an out-of-range field such as month 13 throws and the
            // next pattern is tried.
            timeZone = TimeZone.getTimeZone("GMT")
            isLenient = false
        }
    }

    /** サムスンのサブスク日時（Long・yyyy-MM-dd(T)…・yyyy.MM…）をミリ秒へ。 */
    private fun parseExpiryMillis(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // A numeric value is taken as milliseconds already, e.g. "1700000000000" comes back
        // unchanged without trying any pattern.
        s.toLongOrNull()?.let { return it }
        for (fmt in dateFormats) {
            try {
                // Parse failures are swallowed so the loop moves on; if nothing matches, the
                // caller applies the grace period.
                fmt.parse(s)?.time?.let { return it }
            } catch (_: Throwable) {
            }
        }
        return null
    }

    fun init(context: Context) {
        if (iapHelper != null) return
        appContext = context.applicationContext
        iapHelper = IapHelper.getInstance(context.applicationContext).apply {
            setOperationMode(
                if (BuildConfig.DEBUG) {
                    HelperDefine.OperationMode.OPERATION_MODE_TEST
                } else {
                    HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION
                }
            )
        }
        // restorePurchases gets no callback here, so it only updates AppSettings.
        queryProductDetails()
        restorePurchases(context.applicationContext)
    }

    val isAvailable: Boolean get() = iapHelper != null

    fun currentPriceLabel(product: PremiumProduct = PremiumProduct.MONTHLY): String? =
        when (product) {
            PremiumProduct.MONTHLY -> cachedProduct?.itemPriceString
            PremiumProduct.ONETIME -> cachedOneTimeProduct?.itemPriceString
        }

    private fun queryProductDetails() {
        val helper = iapHelper ?: return
        // Both ids go in one comma-separated request; on a nonzero error code the cached products
        // keep their previous values.
        val ids = "$PRODUCT_ID,$ONETIME_PRODUCT_ID"
        helper.getProductsDetails(ids) { errorVo: ErrorVo, productList: ArrayList<ProductVo> ->
            if (errorVo.errorCode == 0) {
                cachedProduct = productList.firstOrNull { it.itemId == PRODUCT_ID }
                cachedOneTimeProduct = productList.firstOrNull { it.itemId == ONETIME_PRODUCT_ID }
            }
        }
    }

    fun launchPurchase(
        activity: Activity,
        product: PremiumProduct,
        onPurchased: () -> Unit,
        onUnavailable: () -> Unit,
    ) {
        val helper = iapHelper ?: run {
            onUnavailable()
            return
        }
        // A false return means the payment flow never started; a failed or empty result from the
        // flow posts onUnavailable to the main thread.
        val started = helper.startPayment(product.productId, "", "") { errorVo: ErrorVo, purchaseVo: PurchaseVo? ->
            if (errorVo.errorCode == 0 && purchaseVo != null) {
                // onPurchased runs only after server verification succeeds; a failed verification
                // calls neither callback.
                handlePurchase(purchaseVo, onPurchased)
            } else {
                mainHandler.post { onUnavailable() }
            }
        }
        if (!started) {
            onUnavailable()
        }
    }

    private fun handlePurchase(purchase: PurchaseVo, onVerified: (() -> Unit)?) {
        val ctx = appContext ?: return
        val isInApp = purchase.itemId == ONETIME_PRODUCT_ID
        // Verification does blocking network I/O, so it runs on a new thread.
        Thread {
            val verifiedOk = verifyOnServer(
                purchase.purchaseId,
                if (isInApp) ONETIME_PRODUCT_ID else PRODUCT_ID,
                isInApp,
            )
            if (verifiedOk) {
                // The purchase is acknowledged only after the server accepts it, and the
                // acknowledgement result is ignored.
                iapHelper?.acknowledgePurchases(purchase.purchaseId) { _, _ -> }
                if (isInApp) {
                    AppSettings.setOneTimeOwned(ctx, true)
                    mainHandler.post { onVerified?.invoke() }
                } else {
                    // The subscription expiry is re-read from the owned list, and onVerified runs
                    // whether or not an active subscription is found.
                    refreshExpiryFromOwnedList(ctx) { _ ->
                        mainHandler.post { onVerified?.invoke() }
                    }
                }
            }
        }.start()
    }

    fun restorePurchases(context: Context, onResult: ((Boolean) -> Unit)? = null) {
        // When the one-time product is owned, the result is true without querying the subscription
        // list.
        refreshOneTimeFromOwnedList(context) { inAppOwned ->
            if (inAppOwned) {
                mainHandler.post { onResult?.invoke(true) }
            } else {
                refreshExpiryFromOwnedList(context) { hasActive ->
                    mainHandler.post { onResult?.invoke(hasActive) }
                }
            }
        }
    }

    private fun refreshOneTimeFromOwnedList(context: Context, onDone: (Boolean) -> Unit) {
        val helper = iapHelper ?: run {
            // With no helper, or on a query error, the stored flag is reported unchanged.
            onDone(AppSettings.isOneTimeOwned(context))
            return
        }
        helper.getOwnedList("item") { errorVo: ErrorVo, ownedList: ArrayList<OwnedProductVo> ->
            if (errorVo.errorCode != 0) {
                onDone(AppSettings.isOneTimeOwned(context))
                return@getOwnedList
            }
            // A successful query overwrites the stored flag, so a product absent from the list
            // clears ownership.
            val owned = ownedList.any { it.itemId == ONETIME_PRODUCT_ID }
            AppSettings.setOneTimeOwned(context, owned)
            onDone(owned)
        }
    }

    private fun refreshExpiryFromOwnedList(context: Context, onDone: (Boolean) -> Unit) {
        val helper = iapHelper ?: run {
            // With no helper this reports false rather than the stored state, though a query error
            // below still falls back to it.
            onDone(false)
            return
        }
        helper.getOwnedList("subscription") { errorVo: ErrorVo, ownedList: ArrayList<OwnedProductVo> ->
            if (errorVo.errorCode != 0) {
                onDone(AppSettings.isSubscriptionActive(context))
                return@getOwnedList
            }
            val owned = ownedList.firstOrNull { it.itemId == PRODUCT_ID }
            if (owned == null) {
                AppSettings.clearSubscription(context)
                onDone(false)
                return@getOwnedList
            }
            // An unparseable end date grants 48 hours from now (now plus 172,800,000 ms), so it is
            // always stored as active until a later refresh.
            val expiryMillis = parseExpiryMillis(owned.subscriptionEndDate)
                ?: (System.currentTimeMillis() + UNPARSEABLE_EXPIRY_GRACE_MS)
            // An end date at or before now clears the subscription, the same as a missing product.
            if (expiryMillis > System.currentTimeMillis()) {
                AppSettings.setSubscriptionActiveUntilMillis(context, expiryMillis)
                onDone(true)
            } else {
                AppSettings.clearSubscription(context)
                onDone(false)
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a JSON body whose "valid" is true; any exception,
     * including the 10 s connect and 20 s read timeouts, yields false.
     */
    private fun verifyOnServer(purchaseId: String, productId: String, isOneTime: Boolean): Boolean {
        val base = "https://billing-server.example"
        if (base.isBlank()) return false
        var conn: HttpURLConnection? = null
        try {
            val url = URL(base.trimEnd('/') + "/api/verify-purchase-samsung")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject().apply {
                put("purchaseId", purchaseId)
                put("productId", productId)
                // Subscription requests are sent without a productType field.
                if (isOneTime) put("productType", "inapp")
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) return false
            val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(json).optBoolean("valid", false)
        } catch (e: Exception) {
            return false
        } finally {
            // Runs on every path, including early returns and exceptions.
            conn?.disconnect()
        }
    }
}
