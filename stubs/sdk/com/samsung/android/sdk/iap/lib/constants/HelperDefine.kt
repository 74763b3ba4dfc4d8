// Stand-in for the Samsung IAP SDK (not served by the registry): the operation modes the app selects.
package com.samsung.android.sdk.iap.lib.constants

class HelperDefine private constructor() {
    enum class OperationMode {
        OPERATION_MODE_TEST,
        OPERATION_MODE_PRODUCTION,
    }
}
