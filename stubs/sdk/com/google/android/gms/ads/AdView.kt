// Stand-in for the Google Mobile Ads SDK (not served by the registry): a banner view that loads no ads
// and takes no space.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String = ""

    fun setAdSize(adSize: AdSize) {
        // The size is ignored: no ad is ever drawn.
    }

    fun loadAd(adRequest: AdRequest) {
        // Loads nothing.
    }

    fun destroy() {
        // Nothing was loaded, so nothing is freed.
    }

    // No ad is shown, so the view measures to zero height (and zero width unless the parent fixes it).
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
    }
}
