/*
 * Loads and shows the LevelPlay interstitial through IronSource's static calls, with this agent as
 * listener.
 */
package com.cleversolutions.adapters.ironsource

import com.ironsource.mediationsdk.IronSource

/**
 * LevelPlay interstitial, loaded by IronSourceBidding.
 */
internal class IronSourceInterstitialAgent : IronSourceFullscreenAgent() {

    override fun onReset() {
        // Set before loading, so the load result reaches this agent.
        IronSource.setLevelPlayInterstitialListener(this)
        IronSource.loadInterstitial()
    }

    override fun onShow() {
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial()
        } else {
            onShowError("Ad Not Ready")
        }
    }
}
