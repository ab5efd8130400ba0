/*
 * Global entry point holding one shared settings object and one targeting instance.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.internal.AdsSettingsImpl

/**
 * Process-wide entry: settings, targeting and the SDK version.
 */
object CAS {
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    @JvmStatic
    val targeting = TargetingOptions()

    @JvmStatic
    fun getSDKVersion(): String = "1.0"
}
