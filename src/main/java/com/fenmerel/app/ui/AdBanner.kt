package com.fenmerel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/** AdMob banner, full width and padded for the navigation bar. */
@Composable
fun BannerAd(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The factory runs only when the view is created, so the size is computed and the ad requested
    // once per view instance.
    AndroidView(
        factory = {
            AdView(context).apply {
                // Anchored adaptive banner sized to the screen width in dp
                val widthDp = (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toInt()
                // For example, 1080 px at density 2.625 gives 411 dp.
                setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp))
                adUnitId = "YOUR_AD_UNIT_ID"
                loadAd(AdRequest.Builder().build())
            }
        },
        // Frees the ad view once the banner leaves the composition.
        onRelease = { it.destroy() },
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
    )
}
