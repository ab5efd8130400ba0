/*
 * Loads and shows a Yandex rewarded ad for the mediation layer. onDisposed builds a new RewardedAd
 * with this agent as its listener, loads it with the shared targeting and keeps it for isReady and
 * onShow. A load failure destroys and forgets the ad before the error is mapped. A dismissal
 * schedules release, and the reward callback is reported as completion.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.mediation.BaseMediationAd
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexRewardedAgent(private val placement: String) : BaseMediationAd(), RewardedAdEventListener {
    private var rewardedAd: RewardedAd? = null

    override fun isReady(): Boolean {
        // True only when the base is ready and a rewarded ad is held. A load failure and dispose
        // both clear that ad.
        return super.isReady() && rewardedAd != null
    }

    override fun canAutoLoad(): Boolean = false

    override fun detachView(target: Any) {
        super.detachView(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    override fun dispose() {
        super.dispose()
        destroyTarget(rewardedAd)
        rewardedAd = null
    }

    override fun onReset() {
        postDisposed()
    }

    override fun onDisposed() {
        val rewardedAd = RewardedAd(getContextService().getContext())
        rewardedAd.setAdUnitId(placement)
        rewardedAd.setRewardedAdEventListener(this)

        // Creating the ad targeting settings.
        rewardedAd.loadAd(createAdRequest())
        this.rewardedAd = rewardedAd
    }

    override fun onShow() {
        rewardedAd?.apply {
            // Only a loaded ad is shown. An unloaded or missing ad reports "Ad not ready".
            if (isLoaded) show()
            else onShowError("Ad not ready")
        } ?: onShowError("Ad not ready")
    }

    override fun getPlacementId(): String = placement

    override val sdkVersion: String get() = MobileAds.getLibraryVersion()

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyTarget(rewardedAd)
        rewardedAd = null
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

    override fun onRewarded(reward: Reward) {
        // Completion is reported from the reward callback itself, separately from dismissal.
        onAdCompleted()
    }
}
