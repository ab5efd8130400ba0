/*
 * Drives a FairBid interstitial placement. onReset registers with the router, installs it as the
 * listener and requests an ad. onShow shows only when an ad is available. destroy reports a price
 * loss to the SDK.
 */
package com.cleversolutions.adapters.fairbid

import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.LossNotificationReason

internal class FairBidInterstitialAgent(
    private val placementID: String
) : FairBidFullscreenAgent() {

    override fun fetchImpressionData() {
        impressionData = Interstitial.getImpressionData(placementID)
    }

    override fun destroy() {
        Interstitial.notifyLoss(placementID, LossNotificationReason.LostOnPrice)
    }

    override fun onReset() {
        FairBidRouter.registerAgent(placementID, this)
        Interstitial.setInterstitialListener(FairBidRouter)
        Interstitial.request(placementID)
    }

    override fun onShow() {
        if (Interstitial.isAvailable(placementID)) {
            // Registration is repeated so that the router sends show callbacks for this placement
            // to this agent, even if another agent took the slot after the request.
            FairBidRouter.registerAgent(placementID, this)
            Interstitial.show(placementID, getActivity())
        } else
            onShowError("Ad not ready")
    }
}
