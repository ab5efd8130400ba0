/*
 * Copies an ad agent's type, network, source, id, impression depth, price and creative id once, at
 * construction, into its own fields. Its getters return those stored values and never read the
 * live agent again. Revenue is derived when the copy is made.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.internal.mediation.MediationManager
import kotlin.math.round

internal class AdSnapshot(ad: AdAgent) : AdAgent {

    private val adType = ad.getAdType()
    override val networkName: String = ad.networkName
    private val priceAccuracy = ad.getPriceAccuracy()
    private val label = ""
    private val detail = ""
    override val sourceName: String = ad.sourceName
    override val adId: String = ad.adId
    private val impressionDepth = ad.getImpressionDepth()
    private val price = ad.getPrice()
    /**
     * When the price accuracy is 2, revenue is zero. Otherwise it is scaled by the revenue share
     * and rounded to three decimals. For example, 0.0012345 with a share of 1.0 gives
     * round(1.2345) = 1, so the revenue is 0.001.
     */
    override val revenue =
        if (priceAccuracy == 2) 0.0
        else round(ad.revenue * MediationManager.revenueShare * 1000.0) / 1000.0
    /**
     * If the agent's creativeId getter throws, the error is logged and null is used, so building
     * the snapshot still succeeds.
     */
    override val creativeId: String? = try {
        ad.creativeId
    } catch (t: Throwable) {
        Log.e("CAS", "Catch [${ad.networkName}] Get creative ID failed:${t.javaClass.name}", t)
        null
    }

    override fun getAdType() = adType

    override fun getPriceAccuracy() = priceAccuracy

    override fun getImpressionDepth() = impressionDepth

    override fun getPrice() = price
}
