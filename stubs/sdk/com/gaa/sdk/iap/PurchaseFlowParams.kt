// Stand-in for the ONE store IAP SDK (not served by the registry): a purchase-flow request.
package com.gaa.sdk.iap

class PurchaseFlowParams private constructor(private val productId: String, private val productType: String) {
    class Builder internal constructor() {
        private var productId: String = ""
        private var productType: String = ""

        fun setProductId(productId: String): Builder = apply { this.productId = productId }

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): PurchaseFlowParams = PurchaseFlowParams(productId, productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
