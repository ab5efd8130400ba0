/*
 * Loads and shows a Yandex interstitial for the mediation layer. onDisposed creates a new
 * InterstitialAd, sets this agent as its listener, starts the load with the shared targeting and
 * then stores it. isReady and onShow both depend on that stored instance. A load failure destroys
 * and clears it before mapping the error, and a dismissal schedules release.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.mediation.BaseMediationAd
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

internal class YandexInterstitialAgent(private val placement: String) : BaseMediationAd(), InterstitialAdEventListener {
    private var interstitialAd: InterstitialAd? = null

    override fun isReady(): Boolean {
        // Base readiness alone is not enough. A load failure or dispose nulls the ad, which makes
        // this false.
        return super.isReady() && interstitialAd != null
    }

    override fun canAutoLoad(): Boolean = false

    override fun detachView(target: Any) {
        super.detachView(target)
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    override fun dispose() {
        super.dispose()
        destroyTarget(interstitialAd)
        interstitialAd = null
    }

    override fun onReset() {
        postDisposed()
    }

    override fun onDisposed() {
        val interstitialAd = InterstitialAd(getContextService().getContext())
        interstitialAd.setAdUnitId(placement)
        interstitialAd.setInterstitialAdEventListener(this)

        // Creating the ad targeting settings.
        interstitialAd.loadAd(createAdRequest())
        this.interstitialAd = interstitialAd
    }

    override fun onShow() {
        interstitialAd?.apply {
            // A not-yet-loaded ad and a missing one both report the same "Ad not ready" error.
            if (isLoaded) show()
            else onShowError("Ad not ready")
        } ?: onShowError("Ad not ready")
    }

    override fun getPlacementId(): String = placement

    override val sdkVersion: String get() = MobileAds.getLibraryVersion()

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyTarget(interstitialAd)
        interstitialAd = null
        handleAdError(error)
    }

    override fun onAdDismissed() {
        scheduleRelease()
    }

    override fun onLeftApplication() {
    }

    override fun onReturnedToApplication() {
    }

    override fun onImpression(impressionData: ImpressionData?) {
        reportImpressionData(impressionData)
    }
}
