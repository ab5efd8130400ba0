// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.rewarded.RewardedListener

object Rewarded : FullscreenPlacements(true) {
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }
}
