package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.bidding.BiddingHelper
import org.json.JSONObject

/**
 * The Ad Server’s bid response.
 *
 * @param bidJson Raw bid response JSON object
 * @param seatId The bidder's ID
 * @param bidId The bid response ID
 * @param currency ISO 4217 currency code
 * @param adm The creative body or VAST tag.
 */
class BidResponse(
    val bidJson: JSONObject?,
    val seatId: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adm: String
) {
    /**
     * Price and markup come from the bid object. A missing price becomes 0.0 and a missing adm
     * becomes an empty string.
     */
    constructor(
        obj: JSONObject, seatId: String,
        bidId: String, currency: String
    ) : this(
        obj, seatId, bidId, currency,
        obj.optDouble("price", 0.0),
        obj.optString("adm")
    )

    /**
     * Without bid JSON, getId and all three notice builders return null.
     */
    constructor(price: Double) : this(null, "", "", "USD", price, "")

    private var canNotify = true

    fun getId(): String? {
        return bidJson?.optString("id")
    }

    /**
     * Creates the win notice URL.
     *
     * @param price The final clearing price of the winning bid in the auction.
     * @return The win notice URL with macros replaced, or null if 'nurl' is not available or notice already sent.
     */
    fun buildNurlUrl(price: Double): String? {
        if (!canNotify) return null
        // This flag is cleared before the URL is looked up and is shared with buildLurlUrl. So
        // only the first win or loss call can return a URL, even when nurl is absent.
        canNotify = false
        val nurl = bidJson?.optString("nurl")
        return if (!nurl.isNullOrEmpty()) {
            BiddingHelper.applyAuctionMacros(nurl, price, 0, this)
        } else null
    }

    /**
     * Creates the loss notice URL.
     *
     * @param code The reason for the loss.
     * @param price The final clearing price of the winning bid in the auction.
     * @return The loss notice URL with macros replaced, or null if 'lurl' is not available or notice already sent.
     */
    fun buildLurlUrl(code: Int, price: Double): String? {
        if (!canNotify) return null
        canNotify = false
        val lurl = bidJson?.optString("lurl")
        return if (!lurl.isNullOrEmpty()) {
            BiddingHelper.applyAuctionMacros(lurl, price, code, this)
        } else null
    }

    /**
     * Creates the burl URL.
     *
     * @param price The final clearing price of the winning bid in the auction.
     * @return The billing notice URL with macros replaced, or null if 'burl' is not available.
     */
    fun buildBurlUrl(price: Double): String? {
        // The billing URL has no once-only guard, so it can be built any number of times.
        val burl = bidJson?.optString("burl")
        return if (!burl.isNullOrEmpty()) {
            BiddingHelper.applyAuctionMacros(burl, price, 0, this)
        } else null
    }
}
