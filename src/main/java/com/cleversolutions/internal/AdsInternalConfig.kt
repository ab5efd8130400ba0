package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.NetworkConfig

/**
 * Remote settings of one manager. Gson binds the fields by name; absent keys keep these defaults.
 */
class AdsInternalConfig {
    internal var providers: Array<NetworkConfig?> = emptyArray()
    /**
     * Indexes into providers, one list per format.
     */
    var Banner: IntArray = IntArray(0)
    var Interstitial: IntArray = IntArray(0)
    var Rewarded: IntArray = IntArray(0)
    /**
     * eCPM floors aligned with providers.
     */
    var bEcpm: FloatArray = FloatArray(0)
    var iEcpm: FloatArray = FloatArray(0)
    var rEcpm: FloatArray = FloatArray(0)
    var cancelNetLvl: Int = 0
    /**
     * Percent kept by the mediation; -1 keeps the current revenue share.
     */
    var revenueCommission: Int = -1
    var applovin_app_id: String = ""
    var admob_app_id: String = ""
    var ironsource_app_id: String = ""
    var waterfallName: String = ""
    /**
     * True once the config is fresh or applied. Never saved, so a cached copy is judged by its age.
     */
    @Transient
    var actual: Boolean = false
}
