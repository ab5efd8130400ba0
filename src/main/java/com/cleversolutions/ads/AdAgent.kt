package com.cleversolutions.ads

import com.cleversolutions.internal.mediation.MediationManager

/**
 * Read-only description of one ad: its format, the network that filled it and its price.
 */
interface AdAgent : AdStatus {

    /**
     * The network that filled the ad.
     */
    val networkName: String

    fun getAdType(): AdType

    /**
     * eCPM of the ad in USD.
     */
    fun getPrice(): Double

    /**
     * 0 - floor, 1 - bid, 2 - estimated.
     */
    fun getPriceAccuracy(): Int

    /**
     * Impressions counted so far, this one included.
     */
    fun getImpressionDepth(): Int

    /**
     * Revenue of all impressions so far, in USD.
     */
    fun getTotalRevenue(): Double = MediationManager.impressionRevenue / 1000000.0

    /**
     * The unit's name, "net_label".
     */
    fun getIdentifier(): String = networkName

    val sdkVersion: String?
        get() = null

    /**
     * The demand source that served the ad.
     */
    val sourceName: String
        get() = networkName

    val adId: String
        get() = getIdentifier()

    /**
     * Revenue of this impression, at the eCPM scale.
     */
    val revenue: Double
        get() = getPrice()

    val creativeId: String?
        get() = null
}
