package com.cleversolutions.adapters

import com.cleversolutions.adapters.fairbid.FairBidBannerAgent
import com.cleversolutions.adapters.fairbid.FairBidBidder
import com.cleversolutions.adapters.fairbid.FairBidInterstitialAgent
import com.cleversolutions.adapters.fairbid.FairBidRewardedAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.fyber.FairBid

/**
 * Fyber network through the FairBid SDK, started with the "app_id" of the unit settings. A format
 * whose rtb field is set bids through FairBidBidder (reported as "FairBid"); otherwise its
 * placement ("banner_id", "inter_id", "reward_id") runs in the waterfall.
 */
class FyberAdapter : MediationNetwork("Fyber") {

    override fun getVersionAndVerify(): String = "3.31.2"

    override val requiredVersion: String
        get() = "3.31.2"

    /**
     * Bidding units load without the waterfall, so the SDK starts with the config once it has its app id.
     */
    override fun isEarlyInit(): Boolean = appID.isNotEmpty()

    override fun prepareSettings(info: AdData) {
        if (appID.isEmpty()) appID = info.parseSettings().optString("app_id")
    }

    override fun initMain() {
        FairBid.start(appID, getContextService().getContext())
        onInitialized(true, "")
    }

    override fun initBanner(info: AdData, size: AdSize): ViewMediationAd {
        return FairBidBannerAgent(getRequiredId(info, "banner_id"))
    }

    override fun initInterstitial(info: AdData): BaseMediationAd {
        return FairBidInterstitialAgent(getRequiredId(info, "inter_id"))
    }

    override fun initRewarded(info: AdData): BaseMediationAd {
        return FairBidRewardedAgent(getRequiredId(info, "reward_id"))
    }

    override fun initBidding(adType: Int, info: AdData, size: AdSize?): BiddingAgent? {
        val field = getRemoteField(adType, size, true, true) ?: return null
        val placementID = info.parseSettings().optString(field)
        if (placementID.isEmpty()) return null
        return FairBidBidder(adType, info, placementID)
    }
}
