/*
 * Runs a FairBid banner placement as a view ad. onDisposed builds a hidden FrameLayout at the
 * requested size, registers this agent with FairBidRouter and asks Banner to show into the
 * container. The router passes SDK callbacks back here. load() only marks that impression data is
 * awaited. The first onImpression completes the load, and any later impression is treated as a
 * refresh that expires the ad. releaseBanner, guarded by active, unregisters the agent and
 * destroys the SDK banner.
 */
package com.cleversolutions.adapters.fairbid

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerOptions

internal class FairBidBannerAgent(
    private val placementID: String
) : ViewMediationAd(), FairBidAgent {

    /**
     * Holds the banner view. It is null until onDisposed runs and again after dispose.
     */
    var container: FrameLayout? = null

    override var impressionData: ImpressionData? = null

    override var mediationAPI: AdData? = null

    override val adView: FrameLayout?
        get() = container

    /**
     * True from onDisposed until the first releaseBanner call.
     */
    private var active = false
    /**
     * Set by onDisposed and load. Only the first impression after that counts as the load.
     */
    private var awaitingImpressionData = false

    private fun releaseBanner() {
        // The flag makes release run at most once, although dispose, destroy, onViewDetached and
        // a refresh can each call it.
        if (active) {
            active = false
            FairBidRouter.removeAgent(placementID, this)
            Banner.destroy(placementID)
        }
    }

    override fun onViewDetached() {
        releaseBanner()
        // The banner is released before the failure is reported, so an agent that has been failed
        // has no live SDK banner left.
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    override fun dispose() {
        super.dispose()
        impressionData = null
        mediationAPI = null
        // Data is cleared before release, and the container is dropped last.
        releaseBanner()
        container = null
    }

    override fun load() {
        log("On Ad loaded. Wait of impression data", true)
        // Loading is not reported here; onImpression reports it when impression data arrives.
        awaitingImpressionData = true
    }

    override fun destroy() {
        releaseBanner()
    }

    override fun onImpression(impressionData: ImpressionData) {
        if (awaitingImpressionData) {
            awaitingImpressionData = false
            this.impressionData = impressionData
            BannerRefreshCanceller.cancelRefresh(placementID, this)
            onAdLoaded()
        } else {
            // netPayout is scaled by 1000 for the log, so a payout of 0.002 is logged as 2.0.
            logError("Refreshed ${impressionData.renderingSdk} with ${impressionData.netPayout * 1000.0}")

            releaseBanner()
            onAdFailedToLoad("Expired", 0, 0f)
        }
    }

    override fun getIdentifier(): String {
        return mediationAPI?.fullName ?: super.getIdentifier()
    }

    override val networkName: String
        get() = mediationAPI?.net ?: "Fyber"

    override fun onDisposed() {
        val activity = getActivity()
        val context = getContextService().getContext()

        val container = FrameLayout(context)
        container.layoutParams = ViewGroup.LayoutParams(
            getSize().widthPixels(context),
            getSize().heightPixels(context)
        )
        container.visibility = View.GONE
        this.container = container
        // The flags are set and the agent is registered before show, so that early router
        // callbacks find this agent ready and waiting.
        active = true
        awaitingImpressionData = true
        FairBidRouter.registerAgent(placementID, this)

        // Request and show ad
        Banner.setBannerListener(FairBidRouter)
        Banner.show(placementID, BannerOptions().placeInContainer(container), activity)
    }

    override fun onReset() {
        mediationAPI = null
        impressionData = null
        // Throws ActivityNotFoundException when no activity is at hand, before the banner is posted.
        getActivity()
        postDisposed()
    }

    override val creativeId: String?
        get() = impressionData?.creativeId

    override fun getVersionInfo(): String {
        return "3.31.2"
    }
}
