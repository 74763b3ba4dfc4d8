// Stand-in for the ONE store IAP SDK (not served by the registry): a product-details query.
package com.gaa.sdk.iap

class ProductDetailsParams private constructor(private val productIdList: List<String>, private val productType: String) {
    class Builder internal constructor() {
        private var productIdList: List<String> = emptyList()
        private var productType: String = ""

        fun setProductIdList(productIdList: List<String>): Builder = apply { this.productIdList = productIdList }

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): ProductDetailsParams = ProductDetailsParams(productIdList, productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
