/*
 * Wraps one demand-only IronSource banner instance as a view ad. Each reset builds a new banner
 * layout, registers this object as its listener and starts loading the given instance id. SDK
 * callbacks set a loaded flag and pass load, failure and click events to the base class. Detaching
 * the view or disposing destroys the native banner, guarded by that flag.
 */
package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.ViewMediationAd
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

@Suppress("unused")
internal class DemandOnlyBanner constructor(private val instanceId: String)
    : ViewMediationAd(), ISDemandOnlyBannerListener {

    /**
     * Set only by the SDK load callback and cleared in destroyBanner, so destroyISDemandOnlyBanner
     * runs at most once per successful load.
     */
    private var bannerLoaded: Boolean = false

    override var adView: ISDemandOnlyBannerLayout? = null

    override val sdkVersion: String
        get() = IronSourceUtils.getSDKVersion()

    override fun onReset() {
        val layout = IronSource.createBannerForDemandOnly(getActivity(), IronSourceAdHelper.bannerSize(this))
        layout.setLayoutParams(createRelativeLayoutParams())
        layout.setBannerDemandOnlyListener(this)
        // The load uses the activity stored in the new layout, not a second getActivity() call;
        // the layout is published as adView only after the load has been requested.
        IronSource.loadISDemandOnlyBanner(layout.activity, layout, instanceId)
        adView = layout
    }

    private fun destroyBanner() {
        if (bannerLoaded) {
            bannerLoaded = false
            IronSource.destroyISDemandOnlyBanner(instanceId)
        }
    }

    override fun onViewDetached() {
        destroyBanner()
        // Once the shown view is detached, the native banner is destroyed and the agent reports a
        // load failure with code 1001, so the used impression is not treated as still loaded.
        onAdFailedToLoad("Impression done", 1001, 0f)
    }

    override fun dispose() {
        super.dispose()
        // The base dispose runs first; destroyBanner then releases the native banner only if a
        // load had succeeded.
        destroyBanner()
        adView = null
    }

    // region DemandOnly Handler
    override fun onBannerAdLoaded(instanceId: String?) {
        bannerLoaded = true
        onAdLoaded()
    }

    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        IronSourceAdHelper.reportLoadError(this, error)
    }

    override fun onBannerAdClicked(instanceId: String?) {
        onAdClicked()
    }

    override fun onBannerAdShown(instanceId: String?) {
    }

    override fun onBannerAdLeftApplication(instanceId: String?) {
    }
    // endregion
}
