/*
 * Drives a FairBid rewarded placement. onReset registers with the router, installs it as the
 * listener and requests an ad. onShow shows only when an ad is available. destroy reports a price
 * loss to the SDK.
 */
package com.cleversolutions.adapters.fairbid

import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.Rewarded

internal class FairBidRewardedAgent(
    private val placementID: String
) : FairBidFullscreenAgent() {

    override fun fetchImpressionData() {
        impressionData = Rewarded.getImpressionData(placementID)
    }

    override fun destroy() {
        Rewarded.notifyLoss(placementID, LossNotificationReason.LostOnPrice)
    }

    override fun onReset() {
        FairBidRouter.registerAgent(placementID, this)
        Rewarded.setRewardedListener(FairBidRouter)
        Rewarded.request(placementID)
    }

    override fun onShow() {
        if (Rewarded.isAvailable(placementID)) {
            // Registration is repeated so that show and completion callbacks for this placement
            // reach this agent.
            FairBidRouter.registerAgent(placementID, this)
            Rewarded.show(placementID, getActivity())
        } else
            onShowError("Ad not ready")
    }
}
