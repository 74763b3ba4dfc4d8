// Stand-in for the Samsung IAP SDK (not served by the registry): a purchase result (the stand-in returns none).
package com.samsung.android.sdk.iap.lib.vo

class PurchaseVo(val itemId: String, val purchaseId: String)
