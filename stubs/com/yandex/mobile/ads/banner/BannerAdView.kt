// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Callbacks come on the main looper. A load succeeds unless the ad unit id is empty or no size is
 * set (code 2); a loaded banner reports its impression when attached, and a click when clicked.
 */
class BannerAdView(context: Context) : View(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adUnitId = ""
    private var adSize: AdSize? = null
    private var listener: BannerAdEventListener? = null
    private var loaded = false

    init {
        setOnClickListener { listener?.onAdClicked() }
    }

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        mainHandler.post {
            val listener = listener ?: return@post
            if (adUnitId.isEmpty() || adSize == null) {
                listener.onAdFailedToLoad(AdRequestError(2, "Ad unit id or size is missing"))
            } else {
                loaded = true
                listener.onAdLoaded()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) listener?.onImpression(ImpressionData("{\"adUnitId\":\"$adUnitId\"}"))
    }

    fun destroy() {
        listener = null
        loaded = false
    }
}
