/*
 * Runs a cross-mediation bid unit for IronSource. While configuring, it accepts IronSource
 * mediation entries and keeps their AdData as candidates. requestBid creates and binds an agent
 * for the ad type and starts its load. When that agent loads, its AdInfo decides the reported
 * network name and price, the matching candidate data is attached to the agent, and a bid with an
 * expiry timer is published. A bid counts as valid only while the base check passes and the agent
 * reports ready.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.bidding.CrossMediationUnit
import java.util.Locale

@Suppress("unused")
internal class IronSourceBidding(
    adType: Int,
    config: AdData,
) : CrossMediationUnit(adType, config) {

    override var networkName: String = "IronSource"
    private val candidates = ArrayList<AdData>(8)

    override fun isMediationSupported(mediation: String, data: AdData): Boolean {
        // Matches the exact name "is" or any name containing "iron"; each match is appended, so
        // duplicates are kept.
        if (mediation == "is" || mediation.contains("iron")) {
            candidates.add(data)
            return true
        }
        return false
    }

    override fun createAgent(): BaseMediationAd {
        // Valid only after requestBid has bound an agent; before that, the !! throws.
        return agent!!
    }

    override fun requestBid(request: BidRequest) {
        // The name is reset on each request because an earlier load may have replaced it with the
        // serving network's name.
        networkName = "IronSource"
        // Codes 1, 2 and 4 map to banner, interstitial and rewarded; any other code throws
        // NotImplementedError.
        val agent: BaseMediationAd = when (adTypeCode) {
            1 -> IronSourceBannerAgent()
            2 -> IronSourceInterstitialAgent()
            4 -> IronSourceRewardedAgent()
            else -> throw NotImplementedError()
        }
        attachToManager(agent)
        bindAgent(agent)
        agent.onRequest()
    }

    override fun onAgentLoaded(agent: BaseMediationAd) {
        // Callbacks from any agent other than the currently bound one are ignored.
        if (agent != this.agent) return
        val provider = agent as? IronSourceAdInfoProvider
        val info = provider?.adInfo
        if (provider == null || info == null) {
            onRequestFailed("Loaded but ad info is null")
            return
        }
        // Lowercasing with an English locale keeps matching independent of the device locale;
        // unknown networks fall back to "IronSource".
        val adNetwork = info.adNetwork.lowercase(Locale.ENGLISH)
        networkName = when (adNetwork) {
            "pangle" -> "Pangle"
            "mintegral" -> "Mintegral"
            "vungle" -> "Vungle"
            "adcolony" -> "AdColony"
            "superawesome" -> "SuperAwesome"
            "tapjoy" -> "Tapjoy"
            "meta", "facebook" -> "Facebook"
            "inmobi" -> "InMobi"
            "mytarget" -> "myTarget"
            else -> "IronSource"
        }
        val price: Double
        if (info.revenue > 0.0) {
            setPriceAccuracy(1)
            // Revenue is scaled by 1000 with accuracy 1; for example, revenue 0.0025 gives a price
            // of 2.5.
            price = info.revenue * 1000.0
        } else {
            agent.logError("Loaded with unknown price from " + networkName + " with encrypted CPM " + info.encryptedCPM)
            setPriceAccuracy(2)
            // Without revenue, accuracy 2 is used: Facebook-like networks take the configured
            // Facebook rate, others reuse lastPrice if it is positive, and otherwise the price is
            // 0.001.
            price = if (networkName == "Facebook" || adNetwork.contains("facebook", true) ||
                adNetwork.contains("audience", true)
            ) {
                getNetworkRate("Facebook", adTypeCode)
            } else if (lastPrice > 0.0) {
                lastPrice
            } else {
                0.001
            }
        }
        // Takes the first candidate whose net equals the mapped name; if none matches, data is
        // null and the agent falls back to "IronSource" and the base adm.
        provider.data = candidates.find { it.net == networkName }
        bid = BidResponse(price)
        startExpiryTimer()
        // The base handler runs last, after the price, data and expiry timer are set.
        super.onAgentLoaded(agent)
    }

    override fun hasValidBid(): Boolean {
        return super.hasValidBid() && agent?.isReady() == true
    }

}
