// Stand-in for the ONE store IAP SDK (not served by the registry): product details (the stand-in returns none).
package com.gaa.sdk.iap

class ProductDetail(val productId: String, val price: String?)
