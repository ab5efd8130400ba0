package com.cleversolutions.adapters

import com.cleversolutions.adapters.ironsource.DemandOnlyBanner
import com.cleversolutions.adapters.ironsource.DemandOnlyListener
import com.cleversolutions.adapters.ironsource.IronSourceActivityCallbacks
import com.cleversolutions.adapters.ironsource.IronSourceBidding
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * IronSource network: demand-only agents by the instance IDs in the unit settings ("banner_id",
 * "inter_id", "reward_id"), and LevelPlay bidding for a format whose rtb field is set.
 */
class IronSourceAdapter : MediationNetwork("IronSource") {

    /**
     * Created with the network, since agents may be created before the init.
     */
    private val demandOnly = DemandOnlyListener()

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    override val requiredVersion: String
        get() = "8.0.0"

    /**
     * Started with the config once it has its app key, since LevelPlay bidding loads without the
     * waterfall.
     */
    override fun isEarlyInit(): Boolean = appID.isNotEmpty()

    override fun initMain() {
        val application = getContextService().application
        application.registerActivityLifecycleCallbacks(IronSourceActivityCallbacks())
        IronSource.setISDemandOnlyInterstitialListener(demandOnly)
        IronSource.setISDemandOnlyRewardedVideoListener(demandOnly)
        IronSource.init(application, appID)
        onInitialized(true, "")
    }

    override fun initBanner(info: AdData, size: AdSize): ViewMediationAd {
        return DemandOnlyBanner(getRequiredId(info, "banner_id"))
    }

    override fun initInterstitial(info: AdData): BaseMediationAd {
        return demandOnly.createAgent(getRequiredId(info, "inter_id"), 2)
    }

    override fun initRewarded(info: AdData): BaseMediationAd {
        return demandOnly.createAgent(getRequiredId(info, "reward_id"), 4)
    }

    override fun initBidding(adType: Int, info: AdData, size: AdSize?): BiddingAgent? {
        val field = getRemoteField(adType, size, true, true) ?: return null
        if (info.parseSettings().optString(field).isEmpty()) return null
        return IronSourceBidding(adType, info)
    }
}
