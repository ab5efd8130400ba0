package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.AdData
import com.fyber.fairbid.ads.ImpressionData

/**
 * A FairBid agent as the router and the bidder see it.
 */
internal interface FairBidAgent {
    var impressionData: ImpressionData?

    /**
     * The config of the network that filled the ad, set by the bidder; null for the agent's own.
     */
    var mediationAPI: AdData?

    /**
     * The SDK reports the placement loaded.
     */
    fun load()

    fun destroy()

    fun onImpression(impressionData: ImpressionData)
}
