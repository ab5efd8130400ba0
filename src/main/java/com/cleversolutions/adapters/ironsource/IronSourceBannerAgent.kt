/*
 * Loads a LevelPlay banner as a view ad and allows at most one live banner across agents through a
 * weak reference kept in IronSourceAdHelper. Reset clears the previous ad info and fails at once
 * if another banner is still referenced; otherwise it creates, registers and loads a new banner
 * and exposes it as adView. The load callback stores AdInfo, which supplies the auction id.
 * Release clears the shared reference and destroys the banner only when this agent owns it.
 * Network name and adm come from attached bid data when present.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.lang.ref.WeakReference

internal class IronSourceBannerAgent : ViewMediationAd(), LevelPlayBannerListener,
    IronSourceAdInfoProvider {

    override var adInfo: AdInfo? = null
    override var data: AdData? = null

    override var adView: IronSourceBannerLayout? = null

    override val networkName: String get() = data?.net ?: "IronSource"

    override val adm: String get() = data?.adm ?: super.adm

    override val auctionId: String? get() = adInfo?.auctionId

    override val sdkVersion: String get() = IronSourceUtils.getSDKVersion()

    override fun onReset() {
        adInfo = null
        // The reference is weak, so a banner that has been garbage-collected frees the slot
        // because get() then returns null.
        if (IronSourceAdHelper.bannerReference?.get() != null) {
            // Banner already exists and can be only one
            onAdFailedToLoad(
                "Instance already used",
                0,
                5f
            )
            return
        }

        val banner = IronSource.createBanner(getActivity(), IronSourceAdHelper.bannerSize(this))
        banner.setLayoutParams(createRelativeLayoutParams())
        banner.setLevelPlayBannerListener(this)
        // The shared slot is claimed before the load starts, so a reset of any other agent during
        // this load already sees it as taken.
        IronSourceAdHelper.bannerReference = WeakReference(banner)
        IronSource.loadBanner(banner)
        adView = banner
    }

    private fun releaseBanner() {
        val banner = adView ?: return
        // Only the agent whose banner occupies the slot clears it; a banner held by another agent
        // is left untouched.
        if (IronSourceAdHelper.bannerReference?.get() == banner) {
            IronSourceAdHelper.bannerReference = null
            // A banner that is already destroyed is not passed to destroyBanner again.
            if (!banner.isDestroyed) {
                IronSource.destroyBanner(banner)
            }
        }
    }

    override fun onViewDetached() {
        releaseBanner()
        // As with the demand-only banner, a detached view ends this impression and is reported as
        // a failure with code 1001.
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    override fun dispose() {
        super.dispose()
        releaseBanner()
        // adView is cleared only after releaseBanner, because releaseBanner reads adView to find
        // the banner.
        adView = null
        adInfo = null
    }

    // region Handler
    override fun onAdLoaded(adInfo: AdInfo?) {
        // AdInfo is stored before onAdLoaded so that auctionId and the bidding unit's loaded
        // handler can read it.
        this.adInfo = adInfo
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        IronSourceAdHelper.reportLoadError(this, error)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdLeftApplication(adInfo: AdInfo?) {
    }

    override fun onAdScreenDismissed(adInfo: AdInfo?) {
    }

    override fun onAdScreenPresented(adInfo: AdInfo?) {
    }
    // endregion
}
