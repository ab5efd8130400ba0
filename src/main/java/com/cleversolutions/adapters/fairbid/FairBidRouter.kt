/*
 * Acts as the one listener for banner, interstitial and rewarded SDK callbacks. Each callback is
 * sent by placement ID to the agent held in a concurrent map, which keeps at most one agent per
 * placement. Registering a new agent over a banner agent destroys that banner and fails it. Any
 * other previous agent is simply replaced. SDK error causes are turned into failure codes before
 * they reach the agent.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.BaseMediationAd
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.ConcurrentHashMap

internal object FairBidRouter : BannerListener, InterstitialListener, RewardedListener {

    private val agents = ConcurrentHashMap<String, BaseMediationAd>()

    fun removeAgent(placementID: String, agent: BaseMediationAd) {
        // Removes the entry only while it still maps to this agent, so a newer registration is
        // kept.
        agents.remove(placementID, agent)
    }

    fun registerAgent(placementID: String, agent: BaseMediationAd) {
        val prev = agents[placementID]
        if (prev != null) {
            // Registering the same agent again does nothing, which lets agents register once more
            // when they show.
            if (agent == prev) return
            if (prev is FairBidBannerAgent) {
                prev.destroy()
                prev.onAdFailedToLoad("Another size requested", 0, 5f)
            }
        }
        agents[placementID] = agent
    }

    /**
     * The cast throws if the agent is not a FairBidAgent. Every agent registered from these
     * files implements it.
     */
    override fun onAvailable(placementID: String) {
        (agents[placementID] as FairBidAgent?)?.load()
    }

    override fun onClick(placementID: String) {
        agents[placementID]?.onAdClicked()
    }

    override fun onCompletion(placementID: String, userRewarded: Boolean) {
        if (userRewarded) agents[placementID]?.onAdCompleted()
    }

    /**
     * Missing error info counts as No Fill with code 3. CAPPED fails with code 1004 and 360f.
     * UNKNOWN is only logged and reports no failure. The other causes map to 3 for no fill, 6 for
     * credential or configuration errors, 2 for network errors or timeouts, and 0 for anything
     * else.
     */
    override fun onError(placementID: String, errorInfo: BannerError?) {
        val agent = agents[placementID] ?: return
        val failure = errorInfo?.failure
        if (errorInfo == null || failure == null) {
            agent.onAdFailedToLoad("No Fill", 3)
            return
        }
        when (failure) {
            RequestFailure.CAPPED -> {
                agent.onAdFailedToLoad(errorInfo.errorMessage, 1004, 6f * 60f)
                return
            }
            RequestFailure.UNKNOWN -> {
                agent.logError(errorInfo.errorMessage)
                return
            }
            else -> {}
        }

        val info = when (failure) {
            RequestFailure.NO_FILL -> 3 to "No Fill"
            RequestFailure.BAD_CREDENTIALS, RequestFailure.CONFIGURATION_ERROR ->
                6 to errorInfo.errorMessage
            RequestFailure.NETWORK_ERROR, RequestFailure.TIMEOUT ->
                2 to errorInfo.errorMessage
            else -> 0 to errorInfo.errorMessage
        }
        agent.onAdFailedToLoad(info.second, info.first)
    }

    override fun onHide(placementID: String) {
        agents[placementID]?.scheduleRelease()
    }

    /**
     * Both onLoad and onAvailable call load. For a banner that only marks the agent as waiting for
     * impression data.
     */
    override fun onLoad(placementID: String) {
        (agents[placementID] as FairBidAgent?)?.load()
    }

    override fun onRequestStart(placementID: String) {
        agents[placementID]?.log("On internal request started", true)
    }

    /**
     * Completes a banner load or marks a fullscreen ad as shown, depending on the agent's
     * onImpression.
     */
    override fun onShow(placementID: String, impressionData: ImpressionData) {
        (agents[placementID] as FairBidAgent?)?.onImpression(impressionData)
    }

    override fun onShowFailure(placementID: String, impressionData: ImpressionData) {
        // The impression data passed with a show failure is not used.
        agents[placementID]?.onShowError("Internal")
    }

    override fun onUnavailable(placementID: String) {
        // Reported like an error with no info: No Fill with code 3.
        agents[placementID]?.onAdFailedToLoad("No Fill", 3)
    }
}
