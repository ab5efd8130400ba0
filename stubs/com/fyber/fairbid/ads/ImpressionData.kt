// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

/**
 * What the SDK tells about a shown or ready ad: the net payout per impression and who rendered it.
 */
class ImpressionData(
    val netPayout: Double,
    val renderingSdk: String?,
    val creativeId: String?,
    val demandSource: String?
)
