// Stand-in for the Samsung IAP SDK (not served by the registry): product details (the stand-in returns none).
package com.samsung.android.sdk.iap.lib.vo

class ProductVo(val itemId: String, val itemPriceString: String?)
