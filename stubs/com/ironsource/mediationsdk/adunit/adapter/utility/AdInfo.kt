// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk.adunit.adapter.utility

/**
 * What the SDK tells of a loaded ad: revenue is per impression.
 */
class AdInfo(
    val auctionId: String?,
    val adNetwork: String,
    val revenue: Double,
    val encryptedCPM: String?,
)
