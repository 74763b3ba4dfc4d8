// Stand-in for the ONE store IAP SDK (not served by the registry): a store result code.
package com.gaa.sdk.iap

class IapResult(private val responseCode: Int) {
    val isSuccess: Boolean get() = responseCode == RESULT_OK

    companion object {
        private const val RESULT_OK = 0

        /** The only answer the stand-in gives: the store service cannot be reached. */
        internal const val RESULT_SERVICE_UNAVAILABLE = -1
    }
}
