/*
 * Bid failure with a code, a message and optional JSON. The text-only form uses code 0.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

class BidError(val code: Int, val message: String, val json: JSONObject?) {
    constructor(code: Int, message: String) : this(code, message, null)

    constructor(text: String) : this(0, text, null)
}
