package com.fenmerel.app.ui

/**
 * 有料プランの2種類の課金商品。
 *
 *  (1) [MONTHLY] 月額サブスク（自動更新）。
 *       - PurchaseClientでは productType = subscription、商品IDは [OneStoreBillingManager.PRODUCT_ID]。
 *  (2) [ONETIME] 一回買い切り（永久ライセンス）。
 *       - PurchaseClientでは productType = inapp、商品IDは premium_onetime。
 */
enum class PremiumProduct(val productId: String) {
    /**
     * This ID must equal OneStoreBillingManager.PRODUCT_ID, because purchase results are matched
     * against it.
     */
    MONTHLY("premium_monthly"),
    ONETIME("premium_onetime"),
}
