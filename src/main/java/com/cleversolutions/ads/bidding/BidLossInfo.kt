package com.cleversolutions.ads.bidding

/**
 * @param reason 102 lost to a higher bid, 103 lost to the waterfall
 * @param clearingPrice the final clearing price of the auction
 * @param winner network name of the winner
 */
class BidLossInfo(val reason: Int, val clearingPrice: Double, winner: String)
