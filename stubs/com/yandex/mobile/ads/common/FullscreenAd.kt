// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.common

import android.os.Handler
import android.os.Looper

/**
 * The events of the interstitial and rewarded ads. Every method is abstract: the adapters implement
 * some through their base class.
 */
interface FullscreenAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdShown()
    fun onAdDismissed()
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(impressionData: ImpressionData?)
}

/**
 * The interstitial and rewarded ads. Callbacks come on the main looper. A load succeeds unless the ad
 * unit id is empty (code 2); a show of a loaded ad fires onAdShown, onImpression, [onShown] (the
 * reward of a rewarded ad), then onAdDismissed.
 */
abstract class FullscreenAd<L : FullscreenAdEventListener> {
    private val handler = Handler(Looper.getMainLooper())
    private var adUnitId = ""
    protected var listener: L? = null

    @Volatile
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun loadAd(request: AdRequest) {
        val adUnitId = adUnitId
        handler.post {
            val listener = listener ?: return@post
            if (adUnitId.isEmpty()) {
                listener.onAdFailedToLoad(AdRequestError(2, "Ad unit id is empty"))
            } else {
                isLoaded = true
                listener.onAdLoaded()
            }
        }
    }

    fun show() {
        handler.post {
            val listener = listener ?: return@post
            if (!isLoaded) return@post
            isLoaded = false
            listener.onAdShown()
            listener.onImpression(ImpressionData("{\"adUnitId\":\"$adUnitId\"}"))
            onShown(listener)
            listener.onAdDismissed()
        }
    }

    protected open fun onShown(listener: L) {
    }

    fun destroy() {
        listener = null
        isLoaded = false
    }
}
