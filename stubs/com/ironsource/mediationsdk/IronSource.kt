// Stand-in for the IronSource SDK: only the members the adapters call. No ad server is contacted:
// a load answers on the main looper (an empty instance id fails it), a show reports opened, shown,
// the reward for rewarded, then closed.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object IronSource {

    private val handler = Handler(Looper.getMainLooper())

    private var demandOnlyInterstitialListener: ISDemandOnlyInterstitialListener? = null
    private var demandOnlyRewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private var interstitialListener: LevelPlayInterstitialListener? = null
    private var rewardedListener: LevelPlayRewardedVideoManualListener? = null

    private val readyInterstitials = ConcurrentHashMap.newKeySet<String>()
    private val readyRewarded = ConcurrentHashMap.newKeySet<String>()
    private val demandOnlyBanners = ConcurrentHashMap<String, ISDemandOnlyBannerLayout>()

    @Volatile
    private var interstitialInfo: AdInfo? = null
    @Volatile
    private var rewardedInfo: AdInfo? = null

    /**
     * An empty app key is refused.
     */
    @JvmStatic
    fun init(context: Context, appKey: String) {
        require(appKey.isNotEmpty()) { "IronSource app key is empty" }
    }

    /**
     * The resumed activity is the one ads are shown over; a pause keeps it until the next resume.
     */
    @JvmStatic
    fun onResume(activity: Activity) {
        ContextProvider.getInstance().updateActivity(activity)
    }

    @JvmStatic
    fun onPause(activity: Activity) {
    }

    private fun emptyIdError() = IronSourceError(0, "Instance id is empty")

    /**
     * Every LevelPlay load here gets a random auction id, network "ironSource" and a fixed 0.001
     * revenue, where the real SDK reports the network and revenue of the ad it loaded.
     */
    private fun levelPlayInfo() = AdInfo(UUID.randomUUID().toString(), "ironSource", 0.001, null)

    // region Demand-only interstitial
    @JvmStatic
    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener) {
        demandOnlyInterstitialListener = listener
    }

    @JvmStatic
    fun loadISDemandOnlyInterstitial(activity: Activity, instanceId: String) {
        handler.post {
            if (instanceId.isEmpty()) {
                demandOnlyInterstitialListener?.onInterstitialAdLoadFailed(instanceId, emptyIdError())
            } else {
                readyInterstitials.add(instanceId)
                demandOnlyInterstitialListener?.onInterstitialAdReady(instanceId)
            }
        }
    }

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(instanceId: String): Boolean = readyInterstitials.contains(instanceId)

    /**
     * Unlike the real SDK, which reports a show failure when no ad is ready, this stub always
     * reports opened and closed. The same holds for the rewarded and LevelPlay shows below.
     */
    @JvmStatic
    fun showISDemandOnlyInterstitial(instanceId: String) {
        readyInterstitials.remove(instanceId)
        handler.post {
            demandOnlyInterstitialListener?.onInterstitialAdOpened(instanceId)
            demandOnlyInterstitialListener?.onInterstitialAdClosed(instanceId)
        }
    }
    // endregion

    // region Demand-only rewarded
    @JvmStatic
    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener) {
        demandOnlyRewardedListener = listener
    }

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(activity: Activity, instanceId: String) {
        handler.post {
            if (instanceId.isEmpty()) {
                demandOnlyRewardedListener?.onRewardedVideoAdLoadFailed(instanceId, emptyIdError())
            } else {
                readyRewarded.add(instanceId)
                demandOnlyRewardedListener?.onRewardedVideoAdLoadSuccess(instanceId)
            }
        }
    }

    @JvmStatic
    fun isISDemandOnlyRewardedVideoAvailable(instanceId: String): Boolean = readyRewarded.contains(instanceId)

    @JvmStatic
    fun showISDemandOnlyRewardedVideo(instanceId: String) {
        readyRewarded.remove(instanceId)
        handler.post {
            demandOnlyRewardedListener?.onRewardedVideoAdOpened(instanceId)
            demandOnlyRewardedListener?.onRewardedVideoAdRewarded(instanceId)
            demandOnlyRewardedListener?.onRewardedVideoAdClosed(instanceId)
        }
    }
    // endregion

    // region Demand-only banner
    @JvmStatic
    fun createBannerForDemandOnly(activity: Activity, size: ISBannerSize): ISDemandOnlyBannerLayout {
        return ISDemandOnlyBannerLayout(activity, size)
    }

    @JvmStatic
    fun loadISDemandOnlyBanner(activity: Activity, banner: ISDemandOnlyBannerLayout, instanceId: String) {
        banner.instanceId = instanceId
        handler.post {
            if (instanceId.isEmpty()) {
                banner.listener?.onBannerAdLoadFailed(instanceId, emptyIdError())
            } else {
                demandOnlyBanners[instanceId] = banner
                banner.listener?.onBannerAdLoaded(instanceId)
            }
        }
    }

    /**
     * A destroyed banner reports nothing more.
     */
    @JvmStatic
    fun destroyISDemandOnlyBanner(instanceId: String) {
        demandOnlyBanners.remove(instanceId)?.listener = null
    }
    // endregion

    // region LevelPlay banner
    @JvmStatic
    fun createBanner(activity: Activity, size: ISBannerSize): IronSourceBannerLayout {
        return IronSourceBannerLayout(activity, size)
    }

    /**
     * This stub never calls onAdLoadFailed: every banner that is not destroyed loads, whereas the
     * real SDK can fail a load.
     */
    @JvmStatic
    fun loadBanner(banner: IronSourceBannerLayout) {
        handler.post {
            if (!banner.isDestroyed) {
                banner.adInfo = levelPlayInfo()
                banner.listener?.onAdLoaded(banner.adInfo)
            }
        }
    }

    @JvmStatic
    fun destroyBanner(banner: IronSourceBannerLayout) {
        banner.isDestroyed = true
        banner.listener = null
    }
    // endregion

    // region LevelPlay interstitial
    @JvmStatic
    fun setLevelPlayInterstitialListener(listener: LevelPlayInterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun loadInterstitial() {
        handler.post {
            val info = levelPlayInfo()
            interstitialInfo = info
            interstitialListener?.onAdReady(info)
        }
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean = interstitialInfo != null

    /**
     * With nothing loaded, info is null and opened, shown and closed are still reported with null.
     */
    @JvmStatic
    fun showInterstitial() {
        val info = interstitialInfo
        interstitialInfo = null
        handler.post {
            interstitialListener?.onAdOpened(info)
            interstitialListener?.onAdShowSucceeded(info)
            interstitialListener?.onAdClosed(info)
        }
    }
    // endregion

    // region LevelPlay rewarded
    @JvmStatic
    fun setLevelPlayRewardedVideoManualListener(listener: LevelPlayRewardedVideoManualListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun loadRewardedVideo() {
        handler.post {
            val info = levelPlayInfo()
            rewardedInfo = info
            rewardedListener?.onAdReady(info)
        }
    }

    @JvmStatic
    fun isRewardedVideoAvailable(): Boolean = rewardedInfo != null

    @JvmStatic
    fun showRewardedVideo() {
        val info = rewardedInfo
        rewardedInfo = null
        handler.post {
            rewardedListener?.onAdOpened(info)
            rewardedListener?.onAdShowSucceeded(info)
            rewardedListener?.onAdRewarded(null, info)
            rewardedListener?.onAdClosed(info)
        }
    }
    // endregion
}
