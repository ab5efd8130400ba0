package com.cleversolutions.ads

/**
 * Process-wide ad settings, see CAS.settings.
 */
interface AdsSettings {
    /**
     * Minimum seconds between interstitial impressions.
     */
    var interstitialInterval: Int

    /**
     * 5 is manual loading: no automatic request or retry.
     */
    var loadingMode: Int

    /**
     * Show an interstitial when a rewarded ad is not ready.
     */
    var allowInterstitialRedirect: Boolean

    /**
     * Changes reach every initialized network.
     */
    var debugMode: Boolean

    /**
     * Changes reach every initialized network.
     */
    var mutedAdSounds: Boolean

    fun getTestDeviceIds(): Iterable<String>

    fun getDefaultFramework(): String

    fun getDefaultFrameworkVersion(): String
}
