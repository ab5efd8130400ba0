// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.interstitial.InterstitialListener

object Interstitial : FullscreenPlacements(false) {
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }
}
