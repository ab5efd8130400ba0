// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Callbacks come on the main looper. A load succeeds unless the ad unit id is empty (code 2); a show
 * of a loaded ad fires onAdShown, onImpression, onRewarded, then onAdDismissed.
 */
class RewardedAd(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var adUnitId = ""
    private var listener: RewardedAdEventListener? = null

    @Volatile
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setRewardedAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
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
            listener.onRewarded(Reward(1, "reward"))
            listener.onAdDismissed()
        }
    }

    fun destroy() {
        listener = null
        isLoaded = false
    }
}
