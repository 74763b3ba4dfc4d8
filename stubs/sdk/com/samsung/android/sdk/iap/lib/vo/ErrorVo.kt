// Stand-in for the Samsung IAP SDK (not served by the registry): a store result; 0 would mean success.
package com.samsung.android.sdk.iap.lib.vo

class ErrorVo(val errorCode: Int)
