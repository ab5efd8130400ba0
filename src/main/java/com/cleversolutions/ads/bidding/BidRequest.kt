package com.cleversolutions.ads.bidding

import android.content.Context
import com.cleversolutions.ads.AdsSettings

/**
 * One bid request of an auction round.
 */
class BidRequest(val context: Context, val config: AdsSettings, val floor: String)
