// Stand-in for the Samsung IAP SDK (not served by the registry): an owned item (the stand-in returns none).
package com.samsung.android.sdk.iap.lib.vo

class OwnedProductVo(val itemId: String, val subscriptionEndDate: String?)
