// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.mediation.Network
import java.util.concurrent.ConcurrentHashMap

/**
 * The impression data of a stand-in ad: 0.001 net payout, rendered by the FairBid marketplace.
 */
internal fun standInImpression(placementID: String) =
    ImpressionData(0.001, Network.FYBERMARKETPLACE.marketingName, "creative_$placementID", "FairBid")

/**
 * Ready placements of one fullscreen format, the base of [Interstitial] and [Rewarded]. Callbacks come
 * on the main looper: a request makes the placement available (an empty id is unavailable); a show
 * fires onShow, the completion for rewarded, then onHide.
 */
abstract class FullscreenPlacements(private val rewarded: Boolean) {
    private val handler = Handler(Looper.getMainLooper())
    private val available = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    protected var listener: InterstitialListener? = null

    fun request(placementID: String) {
        handler.post {
            val listener = listener ?: return@post
            listener.onRequestStart(placementID)
            if (placementID.isEmpty()) {
                listener.onUnavailable(placementID)
            } else {
                available.add(placementID)
                listener.onAvailable(placementID)
            }
        }
    }

    fun isAvailable(placementID: String) = available.contains(placementID)

    fun getImpressionData(placementID: String): ImpressionData? =
        if (available.contains(placementID)) standInImpression(placementID) else null

    fun show(placementID: String, activity: Activity?) {
        handler.post {
            val listener = listener ?: return@post
            val data = standInImpression(placementID)
            if (!available.remove(placementID)) {
                listener.onShowFailure(placementID, data)
                return@post
            }
            listener.onShow(placementID, data)
            if (rewarded) (listener as? RewardedListener)?.onCompletion(placementID, true)
            listener.onHide(placementID)
        }
    }

    fun notifyLoss(placementID: String, reason: LossNotificationReason) {
        // A lost ad is dropped; the placement must be requested again.
        available.remove(placementID)
    }
}
