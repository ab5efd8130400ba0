// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads.banner

import com.fyber.fairbid.ads.ImpressionData

interface BannerListener {
    fun onError(placementID: String, errorInfo: BannerError?)
    fun onLoad(placementID: String)
    fun onShow(placementID: String, impressionData: ImpressionData)
    fun onClick(placementID: String)
    fun onRequestStart(placementID: String)
}
