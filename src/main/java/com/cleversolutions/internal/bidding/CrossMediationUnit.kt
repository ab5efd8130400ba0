package com.cleversolutions.internal.bidding

import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.AdData

/**
 * A bidding unit of a mediation that serves other networks' demand: it bids by loading an ad and
 * then reports the network that filled it ("network <- mediation").
 */
abstract class CrossMediationUnit(adTypeId: Int, data: AdData) : BiddingAgent(adTypeId, data) {

    /**
     * Name of the mediation whose config created this unit.
     */
    fun getMediation(): String = getNetworkInfo().net
}
