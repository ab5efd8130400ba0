// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.interstitial.InterstitialListener

/**
 * The interstitial events plus the completion of the rewarded video.
 */
interface RewardedListener : InterstitialListener {
    fun onCompletion(placementID: String, userRewarded: Boolean)
}
