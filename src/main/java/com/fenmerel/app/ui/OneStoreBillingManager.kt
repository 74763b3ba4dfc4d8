/*
 * Runs purchases and entitlement restore for a monthly subscription and a one-time product. It
 * uses one process-wide PurchaseClient that init creates once, with this object registered as its
 * purchase listener. init must run first: until then, launchPurchase reports unavailable and
 * restorePurchases reports false. A launched purchase comes back through onPurchasesUpdated. Each
 * purchase is checked by a blocking HTTP call on a worker thread before AppSettings is updated,
 * the purchase is acknowledged and the caller's callback is posted to the main thread. Restore
 * checks the one-time product first and falls back to the subscription; only an explicit invalid
 * answer from the server revokes an entitlement.
 */
package com.fenmerel.app.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import com.fenmerel.app.notification.AppSettings

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * ONESTOREのin-app課金ユーティリティ。
 *
 * 2種類の商品を扱う。
 *  (1) 月額サブスク（自動更新）
 *       - productType は「subscription」を指定。
 *  (2) 一回買い切り（永続ライセンス）
 *       - productType は「inapp」を指定。[ONETIME_PRODUCT_ID]（premium_onetime）。
 *
 * 購入確定後、どちらもサーバー（/api/verify-purchase-onestore）で検証する。
 * 一回買い切りは成功すると永続の有料ライセンスとなり、復元時にも
 * 所有していれば権利が復活する（onetimeOwned）。
 */
object OneStoreBillingManager : PurchasesUpdatedListener {

    /** 月額サブスクのONESTOREサブスクリプションID */
    const val PRODUCT_ID = "premium_monthly"

    /** 一回買い切り（永久ライセンス）のONESTORE商品ID */
    private val ONETIME_PRODUCT_ID = PremiumProduct.ONETIME.productId

    /**
     * Set only in init and never cleared, so the rest of the object treats non-null as
     * initialized, even before the connection has finished setting up.
     */
    private var purchaseClient: PurchaseClient? = null
    /**
     * Stored alongside the client in init, because handlePurchase receives no context of its own.
     */
    private var appContext: Context? = null

    /** 接続後に取得した商品の実価格（ONESTOREの表記）。未取得ならnull。 */
    private var cachedPriceLabel: String? = null

    /** 一回買い切り商品の実価格（ONESTOREの表記）。未取得ならnull。 */
    private var cachedOneTimePriceLabel: String? = null

    /** 購入完了後に呼び出すコールバック（購入開始時に設定） */
    private var pendingOnPurchased: (() -> Unit)? = null

    /**
     * Caller callbacks are posted here so they run on the main thread even when the result is
     * produced on a worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * ONESTORE決済クライアントを初期化してサービスに接続する。
     * 接続に成功すると商品情報の事前取得と購入の復元を行う（一度だけ初期化する）。
     */
    fun init(context: Context) {
        // A second call is ignored even if the first connection attempt failed, because the client
        // field is already set.
        if (purchaseClient != null) return
        appContext = context.applicationContext
        purchaseClient = PurchaseClient
            .newBuilder(context)
            .setListener(this)
            .build()
        purchaseClient?.startConnection(object : PurchaseClientStateListener {
            override fun onSetupFinished(iapResult: IapResult) {
                // Prices and restore run only after a successful setup; on failure, the cached
                // prices stay null and the stored entitlements stay as they were.
                if (iapResult.isSuccess) {
                    queryProductDetails()
                    // 所有している購入（一回買い切り/サブスク）を静かに復元し、権利を再付与する。
                    restorePurchases(context.applicationContext, null)
                }
            }

            override fun onServiceDisconnected() {}
        })
    }

    /**
     * False both before init and while the client is not yet ready.
     */
    fun isAvailable(): Boolean = purchaseClient?.isReady == true

    /** 接続済み&価格取得済なら実価格。未取得ならnull。 */
    fun currentPriceLabel(product: PremiumProduct = PremiumProduct.MONTHLY): String? =
        when (product) {
            PremiumProduct.MONTHLY -> cachedPriceLabel
            PremiumProduct.ONETIME -> cachedOneTimePriceLabel
        }

    /** ONESTOREから両商品の実価格を取得してキャッシュ（サブスク→inappの順）。 */
    private fun queryProductDetails() {
        // The two queries run independently and can finish in either order; each writes only its
        // own cache field, and a failed query leaves that field unchanged.
        val client = purchaseClient ?: return
        // (1) 月額サブスク（subscription）
        val subParams = ProductDetailsParams.newBuilder()
            .setProductIdList(listOf(PRODUCT_ID))
            .setProductType("subscription")
            .build()
        // If a successful result lacks the requested id, firstOrNull yields null and the cached
        // label is reset to null.
        client.queryProductDetailsAsync(subParams) { r, details ->
            if (r.isSuccess) cachedPriceLabel = details.firstOrNull { it.productId == PRODUCT_ID }?.price
        }
        // (2) 一回買い切り（inapp）
        val onetimeParams = ProductDetailsParams.newBuilder()
            .setProductIdList(listOf(ONETIME_PRODUCT_ID))
            .setProductType("inapp")
            .build()
        client.queryProductDetailsAsync(onetimeParams) { r, details ->
            if (r.isSuccess) cachedOneTimePriceLabel = details.firstOrNull { it.productId == ONETIME_PRODUCT_ID }?.price
        }
    }

    /**
     * 購入フローを起動する。
     * 成功時は [onPurchasesUpdated] 経由で [onPurchased] が呼ばれる
     * （サーバー検証成功後）。
     */
    fun launchPurchase(
        activity: Activity,
        product: PremiumProduct,
        onPurchased: () -> Unit,
        onUnavailable: () -> Unit,
    ) {
        // Without init, only onUnavailable runs, and the pending callback is left untouched.
        val client = purchaseClient ?: run {
            onUnavailable()
            return
        }
        // Stored before launching so onPurchasesUpdated can pick it up; a second launch before the
        // first one completes replaces it.
        pendingOnPurchased = onPurchased
        val flowParams = PurchaseFlowParams.newBuilder()
            .setProductId(product.productId)
            .setProductType(
                if (product == PremiumProduct.ONETIME) "inapp"
                else "subscription",
            )
            .build()
        client.launchPurchaseFlow(activity, flowParams)
    }

    override fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?) {
        // An error or cancellation clears the pending callback, so a later purchase cannot fire a
        // stale one.
        if (!iapResult.isSuccess || purchases == null) {
            pendingOnPurchased = null
            return
        }
        // Read and cleared once, so the same callback goes to every purchase in this batch and can
        // run once per verified purchase.
        val callback = pendingOnPurchased
        pendingOnPurchased = null
        for (p in purchases) handlePurchase(p, callback)
    }

    private fun handlePurchase(purchaseData: PurchaseData, onVerified: (() -> Unit)?) {
        val ctx = appContext ?: return
        // Any product id other than the one-time id is handled as the subscription.
        val isOneTime = purchaseData.productId == ONETIME_PRODUCT_ID
        Thread {
            // サーバー検証必須。サーバーが無効と返した値は権利化しない。
            val result = verifyOnServer(
                purchaseToken = purchaseData.purchaseToken,
                inAppProductId = if (isOneTime) ONETIME_PRODUCT_ID else null,
            )
            // A null result and an explicit invalid answer are treated alike here: nothing is
            // stored, acknowledged or called back.
            val valid = result?.valid == true
            if (valid) {
                if (isOneTime) {
                    AppSettings.setOneTimeOwned(ctx, true)
                } else {
                    // The !! cannot fail, because valid is true only when result is non-null.
                    AppSettings.setSubscriptionActiveUntilMillis(ctx, result!!.expiryTimeMillis)
                }
                // Acknowledgement happens only after verification, and its outcome is ignored.
                if (!purchaseData.isAcknowledged) {
                    purchaseClient?.acknowledgeAsync(
                        AcknowledgeParams.newBuilder().setPurchaseData(purchaseData).build(),
                    ) { _, _ -> }
                }
                mainHandler.post { onVerified?.invoke() }
            }
            // 無効時は権利化しない（onVerifiedも呼ばない）
        }.start()
    }

    /**
     * 保有している購入を再照会する。一回買い切りを優先チェックし、なければ
     * サブスクの有効性を見る。未接続時は false を返す。
     */
    fun restorePurchases(context: Context, onResult: ((Boolean) -> Unit)? = null) {
        // Before init, the caller still receives false on the main thread.
        if (purchaseClient == null) {
            mainHandler.post { onResult?.invoke(false) }
            return
        }

        // (a) 一回買い切りを優先確認
        restoreOneTime(context) { ownedOneTime ->
            if (ownedOneTime) {
                // A verified one-time purchase ends the check, so the subscription is not queried
                // and its stored state is left as is.
                mainHandler.post { onResult?.invoke(true) }
                return@restoreOneTime
            }
            // (b) サブスクの有効性確認
            restoreSubscription(context, onResult)
        }
    }

    /**
     * 一回買い切り（inapp）を端末内の購入から確認し、サーバー検証でも有効と
     * 断定できたら権利を付与する。
     * 検証不通時は端末キャッシュの現状を維持する。
     */
    private fun restoreOneTime(context: Context, onDone: (ownedOneTime: Boolean) -> Unit) {
        // This fallback calls onDone synchronously with the stored flag.
        val client = purchaseClient ?: run { onDone(AppSettings.isOneTimeOwned(context)); return }
        client.queryPurchasesAsync("inapp") { result, list ->
            if (!result.isSuccess) {
                // 照会失敗時は触らない（端末キャッシュを維持）。
                onDone(AppSettings.isOneTimeOwned(context))
                return@queryPurchasesAsync
            }
            val owned = list.firstOrNull { it.productId == ONETIME_PRODUCT_ID }
            // When the store lists no such purchase, the flag is revoked outright, without asking
            // the server.
            if (owned == null) {
                // 端末上に所有なし → 一回買い切りも失効。
                AppSettings.setOneTimeOwned(context, false)
                onDone(false)
                return@queryPurchasesAsync
            }
            // Verification blocks on network I/O, so it runs on its own thread, and onDone is
            // invoked on that thread rather than on the main thread.
            Thread {
                val verified = verifyOnServer(purchaseToken = owned.purchaseToken, inAppProductId = ONETIME_PRODUCT_ID)
                // Three outcomes: valid grants, explicit invalid revokes, and null keeps the
                // stored flag, so a network outage does not strip an owned license.
                if (verified != null && verified.valid) {
                    AppSettings.setOneTimeOwned(context, true)
                    if (!owned.isAcknowledged) {
                        client.acknowledgeAsync(
                            AcknowledgeParams.newBuilder().setPurchaseData(owned).build(),
                        ) { _, _ -> }
                    }
                    onDone(true)
                } else if (verified != null && !verified.valid) {
                    // サーバーが明確に無効と判断＝権利なし。
                    AppSettings.setOneTimeOwned(context, false)
                    onDone(false)
                } else {
                    // サーバー到達不可は端末キャッシュを維持（誤って失効させない）。
                    onDone(AppSettings.isOneTimeOwned(context))
                }
            }.start()
        }
    }

    /**
     * Mirrors restoreOneTime for the subscription but reports through onResult on the main thread;
     * a failed purchase query reports false without touching the stored subscription.
     */
    private fun restoreSubscription(context: Context, onResult: ((Boolean) -> Unit)?) {
        val client = purchaseClient ?: run { mainHandler.post { onResult?.invoke(false) }; return }
        client.queryPurchasesAsync("subscription") { result, list ->
            if (!result.isSuccess) {
                mainHandler.post { onResult?.invoke(false) }
                return@queryPurchasesAsync
            }
            val active = list.firstOrNull { it.productId == PRODUCT_ID }
            if (active == null) {
                // No subscription purchase on the device clears the stored subscription without a
                // server call.
                AppSettings.clearSubscription(context)
                mainHandler.post { onResult?.invoke(false) }
                return@queryPurchasesAsync
            }
            // サーバーで有効期限を確認してから権利を付ける
            Thread {
                val verified = verifyOnServer(purchaseToken = active.purchaseToken, inAppProductId = null)
                if (verified != null && verified.valid) {
                    // The entitlement end time comes from the server response, not from the store
                    // record.
                    AppSettings.setSubscriptionActiveUntilMillis(context, verified.expiryTimeMillis)
                    if (!active.isAcknowledged) {
                        client.acknowledgeAsync(
                            AcknowledgeParams.newBuilder().setPurchaseData(active).build(),
                        ) { _, _ -> }
                    }
                    mainHandler.post { onResult?.invoke(true) }
                } else if (verified != null && !verified.valid) {
                    // 明確な無効のみ解除
                    AppSettings.clearSubscription(context)
                    mainHandler.post { onResult?.invoke(false) }
                } else {
                    // 検証不通は端末キャッシュ維持（意図せず解除しない）
                    mainHandler.post { onResult?.invoke(AppSettings.isSubscriptionActive(context)) }
                }
            }.start()
        }
    }

    /**
     * /api/verify-purchase-onestore を呼び出す。一回買い切り時は inAppProductId を渡す。
     * 到達不可は null。明確な無効判定は VerifyResult(valid=false) が返る。
     */
    private fun verifyOnServer(purchaseToken: String, inAppProductId: String?): VerifyResult? {
        val base = "https://billing-api.example"
        if (base.isBlank()) return null
        // Declared outside the try so that finally can disconnect it on every exit path.
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("${base.trimEnd('/')}/api/verify-purchase-onestore")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Timeouts bound how long a worker thread can block, at 10 s to connect and 20 s
                // to read; a timeout throws and ends as null.
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // For a subscription the body is {purchaseToken, productId: premium_monthly}; for the
            // one-time product it is {purchaseToken, productId: premium_onetime, productType:
            // inapp}.
            val body = JSONObject().apply {
                put("purchaseToken", purchaseToken)
                // 一回買い切りはそのinappのproductIdを渡す。サブスクは既定(premium_monthly)。
                put("productId", inAppProductId ?: PRODUCT_ID)
                if (inAppProductId != null) put("productType", "inapp")
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Any status other than 200 counts as no answer, which the restore paths treat as
            // keeping the cached state rather than revoking.
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // Missing fields default instead of failing: a 200 body of {} yields valid false and
            // expiry 0, which the restore paths treat as an explicit invalid answer and revoke.
            VerifyResult(
                valid = json.optBoolean("valid", false),
                expiryTimeMillis = json.optLong("expiryTimeMillis", 0L),
            )
        } catch (e: Exception) {
            // Network, timeout and JSON parse errors all collapse to null.
            null
        } finally {
            conn?.disconnect()
        }
    }

    private class VerifyResult(val valid: Boolean, val expiryTimeMillis: Long)
}
