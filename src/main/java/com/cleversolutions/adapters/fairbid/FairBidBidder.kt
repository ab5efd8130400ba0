package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.bidding.BidLossInfo
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.fyber.fairbid.mediation.Network

internal class FairBidBidder constructor(
    type: Int,
    config: AdData,
    private val placementID: String
) : CrossMediationUnit(type, config) {

    /**
     * Configs accepted by isMediationSupported, searched by net in onAgentLoaded.
     */
    private val candidates = ArrayList<AdData>(8)

    /**
     * The bid id follows networkName, which onAgentLoaded overwrites with the rendering network.
     */
    override fun getBidId(): String {
        return networkName
    }

    override fun createAgent(): BaseMediationAd {
        // Returns the agent bound in requestBid. The !! throws if no agent is bound.
        return agent!!
    }

    override fun requestBid(request: BidRequest) {
        // 1 - banner, 2 - interstitial, 4 - rewarded
        val newAgent =
            when (adTypeCode) {
                1 -> FairBidBannerAgent(placementID)
                2 -> FairBidInterstitialAgent(placementID)
                4 -> FairBidRewardedAgent(placementID)
                else -> throw NotImplementedError()
            }
        attachToManager(newAgent)
        bindAgent(newAgent)
        newAgent.onRequest()
    }

    override fun hasValidBid(): Boolean {
        // A bid stays valid only while the agent also reports that it is ready.
        return super.hasValidBid() && agent?.isReady() == true
    }

    override fun onAuctionLost(notice: BidLossInfo) {
        if (hasValidBid()) {
            agent?.logInfo("Loaded ad has Expired")
            (agent as? FairBidAgent)?.destroy()
            agent = null
            resetAgent()
        }
    }

    override fun isMediationSupported(mediation: String, data: AdData): Boolean {
        if (mediation == "dt" || mediation.startsWith("fyber")) {
            candidates.add(data)
            return true
        }
        return false
    }

    override var networkName = "FairBid"

    override fun onAgentLoaded(agent: BaseMediationAd) {
        // Ignores a load from an agent that has since been replaced.
        if (this.agent != agent)
            return

        val adImpression = (agent as? FairBidAgent)?.impressionData
        if (adImpression == null) {
            onRequestFailed("Loaded but ad info is null")
            return
        }

        val source = adImpression.renderingSdk ?: "Fyber"
        // Maps the SDK marketing name to a network name. An unmatched source is logged with its
        // demand source and counted as Fyber.
        networkName = when (source) {
            Network.META.marketingName -> "Facebook"
            Network.ADCOLONY.marketingName -> "AdColony"
            Network.PANGLE.marketingName -> "Pangle"
            Network.MINTEGRAL.marketingName -> "Mintegral"
            Network.VUNGLE.marketingName -> "Vungle"
            Network.INMOBI.marketingName -> "InMobi"
            Network.MYTARGET.marketingName -> "myTarget"
            Network.TAPJOY.marketingName -> "Tapjoy"
            Network.FYBERMARKETPLACE.marketingName -> "Fyber"
            else -> {
                agent.logInfo("Loaded ${adImpression.demandSource} from $source")
                "Fyber"
            }
        }

        val price = adImpression.netPayout
        val bidPrice: Double

        // A known payout counts as exact (accuracy 1) and is scaled by 1000, so 0.0025 bids 2.5.
        if (price > 0.0) {
            setPriceAccuracy(1)
            bidPrice = price * 1000.0
        } else {
            agent.logError("Loaded with unknown price from ${getBidId()}")
            setPriceAccuracy(2)
            // Without a price the bid is approximate (accuracy 2). Facebook takes the stored
            // network rate. Otherwise the bid is lastPrice when positive, and failing that 0.001.
            bidPrice = if (getBidId() == "Facebook" || source.startsWith("facebook", true))
                BiddingAgent.getNetworkRate("Facebook", adTypeCode)
            else if (lastPrice > 0.0) lastPrice else 0.001
        }

        (agent as FairBidAgent).mediationAPI = candidates.firstOrNull { it.net == getBidId() }
        bid = BidResponse(bidPrice)
        // The expiry timer starts before the base class is told the agent has loaded.
        startExpiryTimer()
        super.onAgentLoaded(agent)
    }
}
