/*
 * One shared listener receives IronSource demand-only interstitial and rewarded callbacks, which
 * identify the ad only by instance id, and routes them to per-instance agents. createAgent builds
 * an agent of the requested type and registers it in the matching map on the main thread. Each
 * callback looks up the agent by id and forwards load, show, click, reward and close events; ids
 * with no registered agent are dropped. The nested agents never auto-load and check SDK readiness
 * themselves on reset and on show. Because registration is posted to the main thread, a callback
 * that arrives before the post runs finds no agent.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

@Suppress("unused", "UNUSED_PARAMETER")
internal class DemandOnlyListener : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by instance id; a later createAgent with the same id and type replaces the earlier
     * agent.
     */
    private val interstitialAgents = LinkedHashMap<String, BaseMediationAd>()
    private val rewardedAgents = LinkedHashMap<String, BaseMediationAd>()

    fun createAgent(instanceId: String, adType: Int): BaseMediationAd {
        // Only adType 2 selects an interstitial; any other value, for example 4, produces a
        // rewarded agent.
        val agent: BaseMediationAd = if (adType == 2)
            DemandOnlyInterstitial(instanceId)
        else DemandOnlyRewarded(instanceId)
        // The agent is returned at once while its map insertion is deferred to the main thread.
        TaskScheduler.runOnMainThread {
            if (adType == 2) {
                interstitialAgents[instanceId] = agent
            } else {
                rewardedAgents[instanceId] = agent
            }
        }
        return agent
    }

    // region DemandOnly Handler Interstitial
    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        // A null or unknown instance id finds no entry, so the error is not reported to any agent.
        interstitialAgents[instanceId]?.let { IronSourceAdHelper.reportLoadError(it, error) }
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        // A null error is reported with the text "Empty error".
        interstitialAgents[instanceId]?.onShowError(error?.errorMessage ?: "Empty error")
    }

    override fun onInterstitialAdClicked(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClicked()
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdShown()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        // Closing only schedules a release of the agent; its map entry stays in place.
        interstitialAgents[instanceId]?.scheduleRelease()
    }
    // endregion

    // region DemandOnly Handler Rewarded
    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.let { IronSourceAdHelper.reportLoadError(it, error) }
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdShown()
    }

    override fun onRewardedVideoAdShowFailed(
        instanceId: String?,
        error: IronSourceError?,
    ) {
        rewardedAgents[instanceId]?.onShowError(error?.errorMessage ?: "Empty error")
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClicked()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        // The reward callback is reported as ad completion.
        rewardedAgents[instanceId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        rewardedAgents[instanceId]?.scheduleRelease()
    }
    // endregion

    private class DemandOnlyInterstitial(
        private val instanceId: String,
    ) : BaseMediationAd() {

        /**
         * Loading happens only through an explicit reset, never through the base class's
         * auto-load.
         */
        override fun canAutoLoad(): Boolean {
            return false
        }

        /**
         * The instance id doubles as the auction id.
         */
        override val auctionId: String
            get() = instanceId

        override val sdkVersion: String
            get() = IronSourceUtils.getSDKVersion()

        override fun onReset() {
            // If the SDK already holds a ready ad for this instance, success is reported
            // immediately; otherwise the result arrives later through the shared listener's
            // callbacks.
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyInterstitial(getActivity(), instanceId)
            }
        }

        override fun onShow() {
            if (IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                (getContext() as? Activity)?.let {
                    // When the context is an Activity, it is passed to the SDK's context provider
                    // before showing; other contexts skip this step.
                    ContextProvider.getInstance().updateActivity(it)
                }
                IronSource.showISDemandOnlyInterstitial(instanceId)
            } else {
                // Readiness is checked again at show time, and if it is lost, a show error is
                // reported without calling the SDK.
                onShowError("Ad Not Ready")
            }
        }
    }

    private class DemandOnlyRewarded(
        private val instanceId: String,
    ) : BaseMediationAd() {

        override fun canAutoLoad(): Boolean {
            return false
        }

        override val auctionId: String
            get() = instanceId

        override val sdkVersion: String
            get() = IronSourceUtils.getSDKVersion()

        override fun onReset() {
            // Same flow as the interstitial agent, but using the rewarded availability check and
            // rewarded load call.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyRewardedVideo(getActivity(), instanceId)
            }
        }

        override fun onShow() {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                (getContext() as? Activity)?.let {
                    ContextProvider.getInstance().updateActivity(it)
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId)
            } else {
                onShowError("Ad Not Ready")
            }
        }
    }
}
