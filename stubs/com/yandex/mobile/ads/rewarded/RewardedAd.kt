// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.FullscreenAd

class RewardedAd(context: Context) : FullscreenAd<RewardedAdEventListener>() {
    fun setRewardedAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    override fun onShown(listener: RewardedAdEventListener) {
        listener.onRewarded(Reward(1, "reward"))
    }
}
