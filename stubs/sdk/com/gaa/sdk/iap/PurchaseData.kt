// Stand-in for the ONE store IAP SDK (not served by the registry): a purchase (the stand-in returns none).
package com.gaa.sdk.iap

class PurchaseData(val productId: String, val purchaseToken: String, val isAcknowledged: Boolean)
