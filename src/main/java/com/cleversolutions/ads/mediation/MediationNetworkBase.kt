/*
 * Holds the network-level identity and state shared by mediation ads: the network data that
 * supplies the identifier and network name, a price accuracy value, and the last status message.
 * Revenue and impression depth are read from MediationManager's shared counters, not from this
 * instance.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdAgent
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.MediationUnit
import com.cleversolutions.internal.mediation.NetworkConfig

/**
 *  Base representation for using the network as mediation entity element.
 */
abstract class MediationNetworkBase(networkInfo: AdData) : MediationUnit(), AdAgent {

    /**
     * Builds the network data from the network name alone.
     */
    constructor(net: String) : this(NetworkConfig(net))

    private var networkInfo: AdData = networkInfo

    private var priceAccuracy: Int = 0

    private var statusMessage: String = ""

    override fun getIdentifier(): String = networkInfo.fullName

    override val networkName: String
        get() = networkInfo.net

    /**
     * Divides the shared counter by one million, e.g. 2500000 gives 2.5.
     */
    final override fun getTotalRevenue(): Double = MediationManager.impressionRevenue / 1000000.0

    final override fun getImpressionDepth(): Int = MediationManager.impressionDepth

    final override fun getPriceAccuracy(): Int = priceAccuracy

    /**
     * Yields an empty string when the network is not registered or the lookup throws.
     */
    open fun getVersionInfo(): String = try {
        MediationManager.getNetwork(networkName)?.getVersionAndVerify() ?: ""
    } catch (e: Throwable) {
        ""
    }

    /**
     * Status message on failed load response get.
     */
    @Suppress("unused")
    fun getStatusMessage() = statusMessage

    fun setStatusMessage(value: String) {
        statusMessage = value
    }

    /**
     * Current live data for third party network.
     */
    fun getNetworkInfo() = networkInfo

    fun setNetworkInfo(value: AdData) {
        networkInfo = value
    }

    @Suppress("SameParameterValue")
    fun setPriceAccuracy(value: Int) {
        priceAccuracy = value
    }
}
