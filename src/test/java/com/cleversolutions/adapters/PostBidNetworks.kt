package com.cleversolutions.adapters

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.cleversolutions.internal.mediation.MediationManager

/**
 * Test networks, found on the class path by name as an app's adapters are. Their units bid over
 * HTTP at the "bidUrl" builder extra (OpenRTB answer) and win with a plain ad. Where no test
 * passes that extra, creating them fails and the core leaves them out.
 */
open class PostBidNetwork(net: String) : MediationNetwork(net) {
    init {
        checkNotNull(MediationManager.getSetting("bidUrl"))
    }

    override fun getVersionAndVerify() = "1"
    override val requiredVersion = "1"
    override fun initMain() = onInitialized(true, "")
    override fun initBidding(adType: Int, info: AdData, size: AdSize?): BiddingAgent = PostBidder(adType, info)
}

class VungleAdapter : PostBidNetwork("Vungle")

class PangleAdapter : PostBidNetwork("Pangle")

internal class PostBidder(type: Int, data: AdData) : CrossMediationUnit(type, data) {
    override fun startBidRequest(context: Context, testType: Int, adSettings: AdsSettings, floor: String) =
        sendPost(MediationManager.getSetting("bidUrl") + "bid/" + getNetworkInfo().fullName, "{\"floor\":$floor}")

    override fun createAgent(): BaseMediationAd = object : BaseMediationAd() {
        override fun onReset() = onAdLoaded()
        override fun onShow() {
            onAdShown()
            scheduleRelease()
        }
    }
}
