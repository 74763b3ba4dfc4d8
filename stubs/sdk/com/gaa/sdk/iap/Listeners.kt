// Stand-in for the ONE store IAP SDK (not served by the registry): the listener interfaces the app implements or passes.
package com.gaa.sdk.iap

interface PurchaseClientStateListener {
    fun onSetupFinished(iapResult: IapResult)

    fun onServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?)
}

fun interface ProductDetailsListener {
    fun onProductDetailsResponse(iapResult: IapResult, productDetailList: List<ProductDetail>)
}

fun interface PurchasesListener {
    fun onPurchasesResponse(iapResult: IapResult, purchaseDataList: List<PurchaseData>)
}

fun interface AcknowledgeListener {
    fun onAcknowledgeResponse(iapResult: IapResult, purchaseData: PurchaseData?)
}
