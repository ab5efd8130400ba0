/*
 * Loads and shows LevelPlay rewarded video through IronSource's static calls, with this agent as
 * the manual listener.
 */
package com.cleversolutions.adapters.ironsource

import com.ironsource.mediationsdk.IronSource

/**
 * LevelPlay rewarded video, loaded by IronSourceBidding.
 */
internal class IronSourceRewardedAgent : IronSourceFullscreenAgent() {

    override fun onReset() {
        // Set before loading, so the load result reaches this agent.
        IronSource.setLevelPlayRewardedVideoManualListener(this)
        IronSource.loadRewardedVideo()
    }

    override fun onShow() {
        // A missing video reports a show error instead of calling the SDK.
        if (IronSource.isRewardedVideoAvailable()) {
            IronSource.showRewardedVideo()
        } else {
            onShowError("Ad Not Ready")
        }
    }
}
