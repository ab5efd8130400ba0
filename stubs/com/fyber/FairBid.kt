// Stand-in for the FairBid SDK (com.fyber): only the members the adapters call. No ad server.
package com.fyber

import android.content.Context

object FairBid {
    /**
     * Starts the SDK for the app id; an empty app id is refused.
     */
    fun start(appId: String, context: Context) {
        require(appId.isNotEmpty()) { "FairBid app id is empty" }
    }
}
