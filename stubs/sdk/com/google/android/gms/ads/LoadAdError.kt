// Stand-in for the Google Mobile Ads SDK (not served by the registry): the error reported when no ad loads.
package com.google.android.gms.ads

class LoadAdError(val message: String)
