// Stand-in for the Google Mobile Ads SDK (not served by the registry): initializes nothing and loads no ads.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        // Nothing to set up: the stand-in never requests ads.
    }
}
