/*
 * Base class for LevelPlay interstitial and rewarded agents. It implements both SDK listener
 * interfaces and maps their callbacks onto base-class events. Ready and opened callbacks store the
 * latest AdInfo, which supplies the auction id and is read by the bidding unit; dispose clears it.
 * Network name and adm come from attached bid data and fall back to "IronSource" and the base
 * value.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

@Suppress("unused")
internal abstract class IronSourceFullscreenAgent
    : BaseMediationAd(), LevelPlayRewardedVideoManualListener,
    LevelPlayInterstitialListener, IronSourceAdInfoProvider {

    override var adInfo: AdInfo? = null
    override var data: AdData? = null

    override val networkName: String get() = data?.net ?: "IronSource"

    override val adm: String get() = data?.adm ?: super.adm

    override val auctionId: String? get() = adInfo?.auctionId

    override val sdkVersion: String get() = IronSourceUtils.getSDKVersion()

    override fun dispose() {
        super.dispose()
        adInfo = null
    }

    // region Handler Interstitial && Rewarded
    override fun onAdOpened(adInfo: AdInfo?) {
        // Opening replaces the AdInfo stored at load time with the info for the shown impression.
        this.adInfo = adInfo
        onAdShown()
    }

    override fun onAdReady(adInfo: AdInfo?) {
        this.adInfo = adInfo
        // AdInfo is stored before onAdLoaded so the bidding unit can read revenue and network from
        // it.
        onAdLoaded()
    }

    override fun onAdShowFailed(error: IronSourceError?, adInfo: AdInfo?) {
        // A null error is reported with the text "Empty error".
        onShowError(error?.errorMessage ?: "Empty error")
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        IronSourceAdHelper.reportLoadError(this, error)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdClosed(adInfo: AdInfo?) {
        // Closing schedules a release instead of releasing immediately.
        scheduleRelease()
    }

    override fun onAdShowSucceeded(adInfo: AdInfo?) {
    }
    // endregion

    // region Handler Rewarded
    override fun onAdRewarded(placement: Placement?, adInfo: AdInfo?) {
        // The reward callback is reported as ad completion.
        onAdCompleted()
    }

    override fun onAdClicked(placement: Placement?, adInfo: AdInfo?) {
        // The rewarded click overload, which carries a placement, reaches the same click handler
        // as the interstitial overload.
        onAdClicked()
    }
    // endregion
}
