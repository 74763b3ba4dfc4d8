// Stand-in for the Samsung IAP SDK (not served by the registry): the store is never reachable.
// Every query answers with a non-zero error code and no items, payments never start, and nothing
// is ever owned or purchased.
package com.samsung.android.sdk.iap.lib.helper

import android.content.Context
import com.samsung.android.sdk.iap.lib.constants.HelperDefine
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

fun interface OnGetProductsDetailsListener {
    fun onGetProducts(errorVo: ErrorVo, productList: ArrayList<ProductVo>)
}

fun interface OnGetOwnedListListener {
    fun onGetOwnedProducts(errorVo: ErrorVo, ownedList: ArrayList<OwnedProductVo>)
}

fun interface OnPaymentListener {
    fun onPayment(errorVo: ErrorVo, purchaseVo: PurchaseVo?)
}

fun interface OnAcknowledgePurchasesListener {
    fun onAcknowledgePurchases(errorVo: ErrorVo, purchaseIds: List<String>)
}

class IapHelper private constructor() {

    fun setOperationMode(mode: HelperDefine.OperationMode) {
        // Ignored: there is no store to talk to in either mode.
    }

    /** Answers at once with an error and an empty list. */
    fun getProductsDetails(productIds: String, listener: OnGetProductsDetailsListener) {
        listener.onGetProducts(unavailable(), ArrayList())
    }

    /** Answers at once with an error and an empty list. */
    fun getOwnedList(productType: String, listener: OnGetOwnedListListener) {
        listener.onGetOwnedProducts(unavailable(), ArrayList())
    }

    /** The payment never starts: returns false and never calls [listener]. */
    fun startPayment(
        itemId: String,
        passThroughParam: String,
        obfuscatedAccountId: String,
        listener: OnPaymentListener,
    ): Boolean = false

    /** Answers at once with an error. */
    fun acknowledgePurchases(purchaseIds: String, listener: OnAcknowledgePurchasesListener) {
        listener.onAcknowledgePurchases(unavailable(), emptyList())
    }

    private fun unavailable() = ErrorVo(ERROR_STORE_UNAVAILABLE)

    companion object {
        /** Any non-zero code is an error to the app; this one is the stand-in's own. */
        private const val ERROR_STORE_UNAVAILABLE = -1

        @JvmStatic
        fun getInstance(context: Context): IapHelper = IapHelper()
    }
}
