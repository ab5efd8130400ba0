package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * Result of a bid notice request.
 */
interface BidNoticeCallback {
    fun onSuccess(response: JSONObject)
    fun onFailure(error: BidError)
}
