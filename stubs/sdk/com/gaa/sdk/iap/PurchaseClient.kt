// Stand-in for the ONE store IAP SDK (not served by the registry): the store service is never reachable.
// Setup reports RESULT_SERVICE_UNAVAILABLE, the client is never ready, queries answer with that error and
// empty lists, and a purchase flow reports the same error to the purchases listener (no purchase ever).
package com.gaa.sdk.iap

import android.app.Activity
import android.content.Context

class PurchaseClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {

    /** Never true: setup never succeeds. */
    val isReady: Boolean get() = false

    fun startConnection(listener: PurchaseClientStateListener) {
        listener.onSetupFinished(unavailable())
    }

    fun queryProductDetailsAsync(params: ProductDetailsParams, listener: ProductDetailsListener) {
        listener.onProductDetailsResponse(unavailable(), emptyList())
    }

    fun queryPurchasesAsync(productType: String, listener: PurchasesListener) {
        listener.onPurchasesResponse(unavailable(), emptyList())
    }

    fun launchPurchaseFlow(activity: Activity, params: PurchaseFlowParams) {
        purchasesUpdatedListener?.onPurchasesUpdated(unavailable(), null)
    }

    fun acknowledgeAsync(params: AcknowledgeParams, listener: AcknowledgeListener) {
        listener.onAcknowledgeResponse(unavailable(), params.purchaseData)
    }

    private fun unavailable() = IapResult(IapResult.RESULT_SERVICE_UNAVAILABLE)

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun build(): PurchaseClient = PurchaseClient(listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
