package com.cleversolutions.adapters.fairbid

import com.fyber.fairbid.ads.Banner

/**
 * The SDK refreshes a shown banner on its own; the mediation refreshes banners itself, so the
 * SDK's refresh is stopped after the first impression.
 */
internal object BannerRefreshCanceller {
    fun cancelRefresh(placementId: String, agent: FairBidBannerAgent) {
        Banner.stopRefresh(placementId)
        agent.log("Banner refresh cancelled", true)
    }
}
