// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.rewarded.RewardedListener

object Rewarded {
    private val placements = FullscreenPlacements(true)

    fun setRewardedListener(listener: RewardedListener) {
        placements.listener = listener
    }

    fun request(placementID: String) = placements.request(placementID)

    fun isAvailable(placementID: String) = placements.isAvailable(placementID)

    fun show(placementID: String, activity: Activity?) = placements.show(placementID)

    fun getImpressionData(placementID: String) = placements.getImpressionData(placementID)

    fun notifyLoss(placementID: String, reason: LossNotificationReason) = placements.notifyLoss(placementID)
}
