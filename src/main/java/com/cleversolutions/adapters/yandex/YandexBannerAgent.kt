/*
 * Loads a Yandex banner view for the mediation layer and passes its events back to the base ad.
 * Each load in onDisposed destroys any earlier BannerAdView, builds a new one sized from
 * getSize(), registers this agent as its listener and requests an ad with createAdRequest
 * targeting. adView is the shared state that a load failure and dispose both destroy and clear.
 */
package com.cleversolutions.adapters.yandex

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds

internal class YandexBannerAgent(private val placement: String) : ViewMediationAd(), BannerAdEventListener {

    override var adView: BannerAdView? = null

    private fun chooseAdUnitId(): String {
        // Outside demo mode the placement is the ad unit. In demo mode, size type 1 or 2 picks its
        // own demo unit, and any other type falls back to the 320x50 unit.
        if (!isDemoAdMode()) return placement
        return when (getSizeType()) {
            1 -> "R-M-DEMO-728x90"
            2 -> "R-M-DEMO-300x250"
            else -> "R-M-DEMO-320x50"
        }
    }

    override fun detachView(target: Any) {
        super.detachView(target)
        if (target is BannerAdView) {
            target.setBannerAdEventListener(null)
            target.destroy()
        }
    }

    override fun dispose() {
        super.dispose()
        destroyTarget(adView)
        adView = null
    }

    override fun onReset() {
        postDisposed()
    }

    override fun onDisposed() {
        adView?.apply {
            runCatching {
                setBannerAdEventListener(null)
                destroy()
            }.onFailure { logError("Destroy view: $it") }
        }
        adView = null
        val bannerView = BannerAdView(getContext())
        bannerView.visibility = View.VISIBLE
        // Reading visibility back after setting it catches a view that refuses to become visible.
        // That case throws before the view is stored or loaded.
        if (bannerView.visibility != View.VISIBLE) throw Error("Ad blocked by OS")
        // Stored before loading so that a failure callback can find and destroy this view.
        adView = bannerView
        bannerView.setAdUnitId(chooseAdUnitId())
        bannerView.setAdSize(AdSize.flexibleSize(getSize().width, getSize().height))
        bannerView.setBannerAdEventListener(this)

        bannerView.layoutParams = ViewGroup.LayoutParams(getSize().widthPixels(getContext()), getSize().heightPixels(getContext()))

        // Creating the ad targeting settings.
        bannerView.loadAd(createAdRequest())
    }

    override fun getPlacementId(): String {
        return placement
    }

    override val sdkVersion: String
        get() = MobileAds.getLibraryVersion()

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyTarget(adView)
        adView = null
        handleAdError(error)
    }

    override fun onLeftApplication() {
        // Marked busy while the user is outside the app, and cleared again in
        // onReturnedToApplication.
        setBusy(true)
    }

    override fun onReturnedToApplication() {
        setBusy(false)
    }

    override fun onImpression(impressionData: ImpressionData?) {
        reportImpressionData(impressionData)
    }
}
