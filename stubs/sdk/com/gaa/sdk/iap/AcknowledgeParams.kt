// Stand-in for the ONE store IAP SDK (not served by the registry): an acknowledgement request.
package com.gaa.sdk.iap

class AcknowledgeParams private constructor(internal val purchaseData: PurchaseData?) {
    class Builder internal constructor() {
        private var purchaseData: PurchaseData? = null

        fun setPurchaseData(purchaseData: PurchaseData): Builder = apply { this.purchaseData = purchaseData }

        fun build(): AcknowledgeParams = AcknowledgeParams(purchaseData)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
