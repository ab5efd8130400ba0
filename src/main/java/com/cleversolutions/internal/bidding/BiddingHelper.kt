package com.cleversolutions.internal.bidding

import android.content.Context
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.PriceFormatter
import org.json.JSONObject

internal object BiddingHelper {
    private var config: AdsInternalConfig? = null

    fun configure(context: Context, config: AdsInternalConfig, managerId: String) {
        this.config = config
    }

    /**
     * The configured eCPM of [net] for the ad type flag [type] (1 banner, 2 interstitial,
     * 4 rewarded), or 0.0 when the config has none.
     */
    fun getEcpm(net: String, type: Int): Double {
        val config = config ?: return 0.0
        val ecpm = when (type) {
            1 -> config.bEcpm
            2 -> config.iEcpm
            4 -> config.rEcpm
            else -> return 0.0
        }
        val index = config.providers.indexOfFirst { it?.net == net }
        return if (index > -1 && index < ecpm.size) ecpm[index].toDouble() else 0.0
    }

    /**
     * Reads the first bid of the first seat of an OpenRTB bid response. The response id falls
     * back to the request token.
     */
    fun parseBidResponse(json: JSONObject, requestToken: String): BidResponse? {
        val seat = json.optJSONArray("seatbid")?.optJSONObject(0) ?: return null
        val bid = seat.optJSONArray("bid")?.optJSONObject(0) ?: return null
        return BidResponse(bid, seat.optString("seat"), json.optString("id", requestToken), json.optString("cur", "USD"))
    }

    /**
     * Fills the OpenRTB auction macros of a notice URL.
     */
    fun applyAuctionMacros(url: String, price: Double, code: Int, bid: BidResponse): String? {
        return url.replace("\${AUCTION_PRICE}", PriceFormatter.formatPrice(price))
            .replace("\${AUCTION_LOSS}", code.toString())
            .replace("\${AUCTION_ID}", bid.bidId)
            .replace("\${AUCTION_BID_ID}", bid.getId() ?: "")
            .replace("\${AUCTION_SEAT_ID}", bid.seatId)
            .replace("\${AUCTION_CURRENCY}", bid.currency)
    }
}
