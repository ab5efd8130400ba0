// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads.banner

import com.fyber.fairbid.ads.RequestFailure

class BannerError(val failure: RequestFailure?, val errorMessage: String)
