package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager

/**
 * The app's settings, shared by every manager (CAS.settings).
 */
class AdsSettingsImpl : AdsSettings {
    /**
     * 5 is manual loading: no automatic request or retry.
     */
    override var loadingMode: Int = 2
    /**
     * Seconds between interstitial impressions.
     */
    override var interstitialInterval: Int = 0
    override var allowInterstitialRedirect: Boolean = true
    override var debugMode: Boolean
        get() = MediationManager.isDebugMode()
        set(value) = MediationManager.setDebugMode(value)
    override var mutedAdSounds: Boolean = false
        set(value) {
            // As with debug mode, repeating the same value tells no network.
            if (field == value) return
            field = value
            MediationManager.dispatchMuteChange(value)
        }
    /**
     * Seconds a banner is shown before the next ad replaces it.
     */
    var bannerRefreshInterval: Int = 30
    private val testDeviceIds = HashSet<String>()

    override fun getTestDeviceIds(): MutableSet<String> = testDeviceIds

    override fun getDefaultFramework(): String = "Native"

    override fun getDefaultFrameworkVersion(): String = CAS.getSDKVersion()

    fun applyConfig(context: Context, config: AdsInternalConfig) {
        if (MediationManager.isDebugMode()) Log.d(
            "CAS",
            "Settings for ${config.waterfallName}: loading mode $loadingMode, interstitial interval " +
                    "$interstitialInterval s, redirect $allowInterstitialRedirect, banner refresh $bannerRefreshInterval s"
        )
    }
}
