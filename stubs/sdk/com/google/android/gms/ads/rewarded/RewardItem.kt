// Stand-in for the Google Mobile Ads SDK (not served by the registry): a reward that is never granted.
package com.google.android.gms.ads.rewarded

class RewardItem
