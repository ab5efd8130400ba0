package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.bidding.BiddingAgent
import org.json.JSONObject

/**
 * A unit's settings JSON. Malformed settings throw JSONException.
 */
class ParsedSettings(json: String) : JSONObject(json) {

    /**
     * The cross-mediation bidding unit for [data], if these settings name one.
     */
    fun getBiddingAgent(data: AdData): BiddingAgent? {
        return null
    }
}
