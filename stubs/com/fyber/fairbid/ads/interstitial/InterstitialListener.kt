// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onAvailable(placementID: String)
    fun onUnavailable(placementID: String)
    fun onShow(placementID: String, impressionData: ImpressionData)
    fun onShowFailure(placementID: String, impressionData: ImpressionData)
    fun onClick(placementID: String)
    fun onHide(placementID: String)
    fun onRequestStart(placementID: String)
}
