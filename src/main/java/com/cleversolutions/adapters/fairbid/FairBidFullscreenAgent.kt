/*
 * Serves as the base for the interstitial and rewarded agents. load() fetches impression data
 * through the subclass and reports loaded when the data is present. Otherwise it posts itself to
 * TaskScheduler for a single retry after 1000 ms, and run makes that final attempt, which fails
 * the load if the data is still null. onImpression stores the impression of the shown ad and
 * reports the ad as shown.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.basement.TaskScheduler
import com.fyber.fairbid.ads.ImpressionData

internal abstract class FairBidFullscreenAgent : BaseMediationAd(),
    Runnable, FairBidAgent {

    abstract fun fetchImpressionData()

    override var mediationAPI: AdData? = null
    override var impressionData: ImpressionData? = null

    /**
     * onceMore is true only for the first attempt. Any exception from the fetch fails the load
     * with code 0.
     */
    private fun loadImpression(onceMore: Boolean) {
        try {
            fetchImpressionData()
            when {
                impressionData != null -> onAdLoaded()
                onceMore -> {
                    logError("Loaded but Impression Data is null")
                    TaskScheduler.postDelayed(1000, this)
                }
                else -> onAdFailedToLoad("Loaded but Impression Data is null", 0)
            }
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun dispose() {
        super.dispose()
        mediationAPI = null
        impressionData = null
    }

    override fun load() {
        loadImpression(true)
    }

    override fun onImpression(impressionData: ImpressionData) {
        // The impression is stored before onAdShown, so creativeId already reflects the ad that
        // was shown.
        this.impressionData = impressionData
        onAdShown()
    }

    override fun getIdentifier(): String {
        return mediationAPI?.fullName ?: super.getIdentifier()
    }

    override val networkName: String
        get() = mediationAPI?.net ?: "Fyber"

    override val creativeId: String?
        get() = impressionData?.creativeId

    override fun getVersionInfo(): String {
        return "3.31.2"
    }

    override fun run() {
        // Second request with one more chance for load
        loadImpression(false)
    }
}
