// Stand-in for the Google Mobile Ads SDK (not served by the registry): an ad request that carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
