/*
 * Wraps Google Play Billing for one subscription product and one one-time product. init connects
 * the client, loads both products' details into caches and then syncs ownership. launchPurchase
 * opens the purchase screen from those cached details and parks the caller's success callback,
 * which onPurchasesUpdated hands to handlePurchase. Purchase tokens are checked by a blocking POST
 * to a verification server on a new thread, and only a valid answer writes to AppSettings and
 * acknowledges the purchase. Verification and restore results reach callers on the main thread
 * through mainHandler, and nothing beyond reporting unavailable or false works before init.
 */
package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fenmerel.app.notification.AppSettings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Google Play Billing의 얇은 래퍼.
 *
 * 구매 → 서버(verify-purchase)로 토큰 검증 → 유효하면 AppSettings에 만료일 저장.
 */
object BillingManager : PurchasesUpdatedListener {

    /**
     * Subscription product id; restoreSubscription only counts a SUBS purchase whose product list
     * contains this id.
     */
    const val PRODUCT_ID = "premium_monthly"

    /**
     * Null until init runs; once set, later init calls return at once, even if the connection has
     * not finished or has failed.
     */
    private var billingClient: BillingClient? = null
    /**
     * Both caches are filled asynchronously after a successful connection; until then
     * currentPriceLabel returns null and launchPurchase calls onUnavailable for the matching
     * product.
     */
    private var cachedProductDetails: ProductDetails? = null
    private var cachedOneTimeDetails: ProductDetails? = null
    /**
     * Success callback of the most recently launched purchase flow; a newer launch overwrites it,
     * and onPurchasesUpdated clears it on every update, so it serves at most one batch.
     */
    private var pendingOnPurchased: (() -> Unit)? = null
    /**
     * Application context saved by init; handlePurchase drops purchases while it is null.
     */
    private var appContext: Context? = null
    /**
     * Moves results from billing callbacks and worker threads onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val ONETIME_PRODUCT_ID = PremiumProduct.ONETIME.productId

    fun init(context: Context) {
        if (billingClient != null) return
        appContext = context.applicationContext
        val client = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
        billingClient = client
        // Because restorePurchases runs here, ownership is re-synced after the connection succeeds
        // without the caller asking.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Product details and the restore start together; neither waits for the other,
                    // since both only need a ready client.
                    queryProductDetails()
                    // 연결되면 백그라운드에서 구매 상태 동기화(유효할 때만 반영)
                    restorePurchases(context.applicationContext)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * True only after init and while the client reports it is ready; false before init.
     */
    val isAvailable: Boolean get() = billingClient?.isReady == true

    /** 표시용 가격 라벨. 제품 정보가 아직 없으면 null. */
    fun currentPriceLabel(product: PremiumProduct = PremiumProduct.MONTHLY): String? {
        // For the subscription, the label is the formatted price of the first pricing phase of the
        // first offer, so an offer with several phases shows only the first phase's price.
        return when (product) {
            PremiumProduct.MONTHLY ->
                cachedProductDetails?.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            PremiumProduct.ONETIME ->
                cachedOneTimeDetails?.oneTimePurchaseOfferDetails?.formattedPrice
        }
    }

    private fun queryProductDetails() {
        val client = billingClient ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        // The two queries run concurrently and each updates its own cache. A failed query leaves
        // the earlier cached value unchanged, and an OK result with an empty list stores null.
        client.queryProductDetailsAsync(params) { result, queryResult ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                cachedProductDetails = queryResult.productDetailsList.firstOrNull()
            }
        }
        // 1회 구매 상품도 함께 조회
        val otParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(ONETIME_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(otParams) { result, queryResult ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                cachedOneTimeDetails = queryResult.productDetailsList.firstOrNull()
            }
        }
    }

    /** 결제창 시작. 결제 불가 또는 제품 정보가 없으면 onUnavailable 호출. */
    fun launchPurchase(
        activity: Activity,
        product: PremiumProduct,
        onPurchased: () -> Unit,
        onUnavailable: () -> Unit
    ) {
        val client = billingClient
        // This is checked before the cached details, so an unready client reports unavailable even
        // when details are cached.
        if (client == null || !client.isReady) { onUnavailable(); return }

        val productParams = when (product) {
            PremiumProduct.MONTHLY -> {
                val details = cachedProductDetails
                val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
                // A subscription needs an offer token as well as details, and the first offer is
                // always used; one-time products are launched without a token.
                if (details == null || offerToken == null) { onUnavailable(); return }
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build()
            }
            PremiumProduct.ONETIME -> {
                val details = cachedOneTimeDetails
                if (details == null) { onUnavailable(); return }
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build()
            }
        }

        // Set only after both checks pass, so an unavailable product never leaves a stale callback
        // behind.
        pendingOnPurchased = onPurchased
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        // The launch result is not inspected; the outcome arrives later in onPurchasesUpdated.
        client.launchBillingFlow(activity, flowParams)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Any non-OK code, such as a user cancellation, discards the waiting callback so it cannot
        // fire on a later, unrelated update.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            pendingOnPurchased = null
            return
        }
        // The callback is taken and cleared before looping, so every purchase in the batch gets
        // the same callback, and it can run once per verified purchase.
        val callback = pendingOnPurchased
        pendingOnPurchased = null
        for (purchase in purchases) {
            handlePurchase(purchase, callback)
        }
    }

    private fun handlePurchase(purchase: Purchase, onVerified: (() -> Unit)?) {
        // Pending purchases are skipped here and are neither stored nor acknowledged; they are
        // handled only when a later update or restore sees them as PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val context = appContext ?: return
        // Any purchase whose products do not include the one-time id is treated as the
        // subscription.
        val isOneTime = purchase.products.contains(ONETIME_PRODUCT_ID)

        // verifyOnServer blocks on network I/O, so it runs on a fresh thread and the billing
        // listener is not held up.
        Thread {
            val result = verifyOnServer(
                purchaseToken = purchase.purchaseToken,
                inAppProductId = if (isOneTime) ONETIME_PRODUCT_ID else null
            )
            // A null result (network or HTTP failure) and an invalid one both leave stored state
            // and acknowledgement untouched, so the purchase stays unacknowledged until a restore
            // verifies it.
            if (result?.valid == true) {
                if (isOneTime) {
                    AppSettings.setOneTimeOwned(context, true)
                } else {
                    AppSettings.setSubscriptionActiveUntilMillis(context, result.expiryTimeMillis)
                }
                // Acknowledgement comes after the local state is written; its result callback is
                // empty, so a failed acknowledge is not retried here.
                if (!purchase.isAcknowledged) {
                    billingClient?.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    ) { }
                }
                // onVerified runs on the main thread, and only after a valid answer.
                mainHandler.post { onVerified?.invoke() }
            }
            // 검증 실패 시 로컬 상태를 바꾸지 않는다.
        }.start()
    }

    /**
     * 구매 상태 동기화. 정기구독 + 1회 구매를 모두 검사.
     * onResult: 현재 구독 또는 1회 소장 상태가 유효하면 true.
     */
    fun restorePurchases(context: Context, onResult: ((Boolean) -> Unit)? = null) {
        // Without init there is nothing to query, so the caller is told false on the main thread.
        if (billingClient == null) {
            mainHandler.post { onResult?.invoke(false) }
            return
        }
        // 1) 1회 구매 먼저 확인
        restoreOneTime(context) { owned ->
            if (owned) {
                // When the one-time product is owned, the subscription is not queried, so its
                // stored state is not refreshed in that call; with both owned, the restore reports
                // true after a single server check.
                mainHandler.post { onResult?.invoke(true) }
                return@restoreOneTime
            }
            // 2) 정기구독 확인
            restoreSubscription(context, onResult)
        }
    }

    /**
     * Reports one-time ownership through onDone, which may run on the query callback's thread or
     * on a worker thread; restorePurchases does the main-thread posting.
     */
    private fun restoreOneTime(context: Context, onDone: (Boolean) -> Unit) {
        val client = billingClient
        if (client == null) { onDone(false); return }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // If Play cannot be queried, the last stored ownership is reported instead of
                // being cleared.
                onDone(AppSettings.isOneTimeOwned(context))
                return@queryPurchasesAsync
            }
            // Only the first matching PURCHASED entry is verified; a pending purchase counts as
            // not found and clears stored ownership below.
            val purchase = purchases.firstOrNull {
                it.products.contains(ONETIME_PRODUCT_ID) &&
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            if (purchase == null) {
                AppSettings.setOneTimeOwned(context, false)
                onDone(false)
                return@queryPurchasesAsync
            }
            // A valid server answer sets ownership and acknowledges, a definite invalid answer
            // clears it, and null (no answer) keeps what was stored.
            Thread {
                val verify = verifyOnServer(purchase.purchaseToken, inAppProductId = ONETIME_PRODUCT_ID)
                when {
                    verify?.valid == true -> {
                        AppSettings.setOneTimeOwned(context, true)
                        if (!purchase.isAcknowledged) {
                            billingClient?.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken).build()
                            ) { }
                        }
                        onDone(true)
                    }
                    // This branch needs an actual server answer; a response whose JSON lacks
                    // "valid" parses as false and lands here.
                    verify != null && !verify.valid -> {
                        AppSettings.setOneTimeOwned(context, false)
                        onDone(false)
                    }
                    else -> onDone(AppSettings.isOneTimeOwned(context)) // 통신 실패 → 현상 유지
                }
            }.start()
        }
    }

    /**
     * Same shape as restoreOneTime but for the subscription id, and every outcome is posted to the
     * main thread here.
     */
    private fun restoreSubscription(context: Context, onResult: ((Boolean) -> Unit)?) {
        val client = billingClient
        if (client == null) { mainHandler.post { onResult?.invoke(false) }; return }
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // Unlike restoreOneTime, a failed Play query reports false without reading or
                // changing the stored subscription state.
                mainHandler.post { onResult?.invoke(false) }
                return@queryPurchasesAsync
            }
            val active = purchases.firstOrNull {
                it.products.contains(PRODUCT_ID) && it.purchaseState == Purchase.PurchaseState.PURCHASED
            }
            // With no purchased subscription on Play, the stored subscription is cleared without
            // any server call.
            if (active == null) {
                AppSettings.clearSubscription(context)
                mainHandler.post { onResult?.invoke(false) }
                return@queryPurchasesAsync
            }
            Thread {
                val verify = verifyOnServer(active.purchaseToken)
                when {
                    verify?.valid == true -> {
                        // The expiry comes straight from the server; a missing field is stored as
                        // 0.
                        AppSettings.setSubscriptionActiveUntilMillis(context, verify.expiryTimeMillis)
                        if (!active.isAcknowledged) {
                            billingClient?.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(active.purchaseToken).build()
                            ) { }
                        }
                        mainHandler.post { onResult?.invoke(true) }
                    }
                    // A definite rejection clears the subscription; with no answer, the stored
                    // state decides through isSubscriptionActive.
                    verify != null && !verify.valid -> {
                        AppSettings.clearSubscription(context)
                        mainHandler.post { onResult?.invoke(false) }
                    }
                    else -> mainHandler.post { onResult?.invoke(AppSettings.isSubscriptionActive(context)) }
                }
            }.start()
        }
    }

    // ---- 서버 검증 ----

    private class VerifyResult(val valid: Boolean, val expiryTimeMillis: Long)

    /**
     * 서버에 토큰 검증 요청(블로킹 — 반드시 백그라운드 스레드에서 호출).
     * inAppProductId 지정 시 1회 구매로 검증(productType=inapp).
     * 서버 주소가 비었거나 통신 실패 시 null 반환.
     */
    private fun verifyOnServer(purchaseToken: String, inAppProductId: String? = null): VerifyResult? {
        val base = "https://billing-api.example"
        if (base.isBlank()) return null
        var connection: HttpURLConnection? = null
        /**
         * Any exception, including malformed JSON or a timeout, becomes null, which callers treat
         * as no answer rather than as invalid.
         */
        return try {
            val endpoint = URL(base.trimEnd('/') + "/api/verify-purchase")
            connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // A server that never responds fails after about 10 s while connecting, or after
                // 20 s without data while reading.
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().apply {
                put("purchaseToken", purchaseToken)
                put("packageName", "com.fenmerel.app")
                // Without inAppProductId the body carries only the token and package name, which
                // is how subscription checks are sent.
                if (inAppProductId != null) {
                    put("productType", "inapp")
                    put("productId", inAppProductId)
                }
            }.toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Any status other than 200 counts as no answer, so a 500, for example, keeps the
            // stored state in the restore paths.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // Missing fields default to valid=false and an expiry of 0.
            VerifyResult(
                valid = json.optBoolean("valid", false),
                expiryTimeMillis = json.optLong("expiryTimeMillis", 0L)
            )
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            connection?.disconnect()
        }
    }
}
