package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.internal.bidding.BiddingHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    /** Bid prices by unit (net_label); others answer 204, no bid. */
    private val prices = mapOf("Vungle_job" to 2.0, "Pangle_job" to 1.0, "Vungle_lose" to 0.2,
        "Vungle_alone" to 2.0, "Vungle_late" to 2.0)
    private val notices = CopyOnWriteArrayList<String>()
    /** Holds the bid of "_late" units back. */
    private val gate = CountDownLatch(1)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val unit = request.path!!.substringAfter("/bid/", "")
                if (unit.isEmpty()) return MockResponse().also { notices += request.path!! }
                if (unit.endsWith("late")) gate.await()
                val price = prices[unit] ?: return MockResponse().setResponseCode(204)
                val url = url("/")
                val nurl = "${url}win/$unit?p=\${AUCTION_PRICE}&a=\${AUCTION_ID}&b=\${AUCTION_BID_ID}&s=\${AUCTION_SEAT_ID}&c=\${AUCTION_CURRENCY}"
                val lurl = "${url}loss/$unit?p=\${AUCTION_PRICE}&r=\${AUCTION_LOSS}"
                return MockResponse().setBody("{id:'auction-$unit',seatbid:[{seat:'seat-$unit'," +
                    "bid:[{id:'bid-$unit',price:$price,nurl:'$nurl',lurl:'$lurl'}]}]}")
            }
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A manager whose cached config puts [providers] (and an IronSource waterfall ad if [ecpm] has its price) in the interstitial. */
    private fun start(events: Events, id: String, providers: String, ecpm: String = "") = run {
        val ironSource = if (ecpm.isEmpty()) "" else ",{net:IronSource,settings:'{inter_id:$id}'}"
        cachedManager(events, id, "{providers:[$providers$ironSource],Interstitial:[0,1,2],iEcpm:[$ecpm],ironsource_app_id:key}",
            mapOf("bidUrl" to server.url("/").toString()), activity)
    }

    @Test
    fun bidOutbidsWaterfallAndIsShownWithWinAndLossNotices() {
        val events = Events()
        val manager = start(events, "job", "{net:Vungle,label:job},{net:Pangle,label:job}", "0,0,0.5")
        assertTrue(runLoopers { events.log.contains("loaded Interstitial") && notices.size >= 2 })
        val shown = Shown()
        manager.showInterstitial(activity, shown)
        assertTrue(runLoopers { shown.log.contains("closed") })
        assertEquals("Vungle", shown.ad!!.networkName)
        // Clearing price: the next bid under the winner; the loser hears the winner's price, code 102.
        assertEquals(listOf("/win/Vungle_job?p=1.0000&a=auction-Vungle_job&b=bid-Vungle_job&s=seat-Vungle_job&c=USD",
            "/loss/Pangle_job?p=2.0000&r=102"), notices.take(2))
    }

    @Test
    fun resolveWinnerWeighsBidAgainstWaterfall() {
        // A lower bid loses to the waterfall's ad and hears the waterfall price, code 103.
        val lose = Events()
        start(lose, "lose", "{net:Vungle,label:lose}", "0,0.5")
        assertTrue(runLoopers { lose.log.contains("loaded Interstitial") && "/loss/Vungle_lose?p=0.5000&r=103" in notices })
        // With no waterfall ad, the bid clears at 80% of its price.
        val alone = Events()
        start(alone, "alone", "{net:Vungle,label:alone}")
        assertTrue(runLoopers { alone.log.contains("loaded Interstitial") && notices.any { it.startsWith("/win/Vungle_alone?p=1.6000") } })
        // Over a loaded waterfall ad, it clears at that ad's price plus a tenth of the gap.
        val late = Events()
        val manager = start(late, "late", "{net:Vungle,label:late}", "0,0.5")
        assertTrue(runLoopers { manager.getFullscreenManager(AdType.Interstitial)!!.waterfall.getReadyAgent() != null })
        // A request while the bid is out does not end the round without it.
        manager.reloadInterstitial()
        runLoopers { true }
        assertTrue("loaded Interstitial" !in late.log)
        gate.countDown()
        assertTrue(runLoopers { late.log.contains("loaded Interstitial") && notices.any { it.startsWith("/win/Vungle_late?p=0.6500") } })
        // No bid and no waterfall ad: No Fill.
        val none = Events()
        start(none, "none", "{net:Pangle,label:none}")
        assertTrue(runLoopers { none.log.contains("failed Interstitial No Fill") })
    }

    @Test
    fun noticeUrlsFillMacrosAndWinOrLossGoesOnce() {
        val json = JSONObject("{cur:EUR,seatbid:[{seat:s,bid:[{id:b,price:1.5,burl:'b\${AUCTION_PRICE}'," +
            "nurl:'n\${AUCTION_PRICE}\${AUCTION_ID}\${AUCTION_BID_ID}\${AUCTION_SEAT_ID}\${AUCTION_CURRENCY}'," +
            "lurl:'l\${AUCTION_PRICE}\${AUCTION_LOSS}'}]}]}")
        val won = BiddingHelper.parseBidResponse(json, "token")!!
        assertEquals(1.5, won.price, 0.0)
        assertEquals("n0.5000tokenbsEUR", won.buildNurlUrl(0.5))
        assertNull(won.buildNurlUrl(0.5))
        assertNull(won.buildLurlUrl(102, 0.5))
        assertEquals("b0.5000", won.buildBurlUrl(0.5))
        assertEquals("b0.5000", won.buildBurlUrl(0.5))
        val lost = BiddingHelper.parseBidResponse(json, "token")!!
        assertEquals("l1.0000103", lost.buildLurlUrl(103, 1.0))
        assertNull(lost.buildNurlUrl(1.0))
        assertNull(BidResponse(1.0).buildNurlUrl(1.0))
        assertNull(BiddingHelper.parseBidResponse(JSONObject("{seatbid:[]}"), "token"))
    }
}
