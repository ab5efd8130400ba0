/*
 * Checks the FairBid adapter from start to finish and checks how its errors map to codes. Managers
 * start from a cached config, `runLoopers` runs until a load event appears, and `showToEnd` checks
 * the show's events and network. The banner case skips the manager and feeds errors to agents
 * through `FairBidRouter`.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.adapters.fairbid.FairBidBannerAgent
import com.cleversolutions.adapters.fairbid.FairBidRouter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidTest {
    /** A manager started from a cached config (lenient JSON) of [providers] and waterfalls [formats]. */
    private fun start(events: Events, providers: String, formats: String) = run {
        // The config is lenient JSON with unquoted keys, and each provider's settings is a JSON
        // string nested inside it.
        cachedManager(events, "fyber", "{providers:[$providers],$formats}")
    }

    @Test
    fun rewardedLoadsAndShowsWithReward() {
        val events = Events()
        val manager = start(events, """{net:Fyber,settings:"{app_id:app,reward_id:fb_reward}"}""", "Rewarded:[0]")
        assertTrue(runLoopers { events.log.contains("loaded Rewarded") })
        showToEnd("Fyber") { manager.showRewarded(Robolectric.buildActivity(Activity::class.java).setup().get(), it) }
    }

    @Test
    fun bidderWinsWithImpressionPriceAndNetwork() {
        val events = Events()
        val manager = start(events, """{net:Fyber,settings:"{app_id:app,inter_rtb:fb_inter}"},""" +
            """{net:Yandex,settings:"{inter_id:y_inter}"}""", "Interstitial:[0,1],iEcpm:[0,0.5]")
        assertTrue(runLoopers { events.log.contains("loaded Interstitial") })
        val ad = showToEnd("Fyber") { manager.showInterstitial(Robolectric.buildActivity(Activity::class.java).setup().get(), it) }
        // The expected price is 1.0, the bid's price, not a waterfall eCPM of 0 or 0.5.
        assertEquals(1.0, ad.getPrice(), 1e-9)
        assertEquals(1, ad.getPriceAccuracy())
    }

    @Test
    fun bannerFailuresMapToCodes() {
        // Each pair is a failure and the banner code expected for it: null maps to 3 like
        // `NO_FILL`, credential and configuration errors share 6, network and timeout errors share
        // 2, and `UNKNOWN` gives -1.
        val cases = listOf(RequestFailure.CAPPED to 1004, RequestFailure.NO_FILL to 3, null to 3,
            RequestFailure.BAD_CREDENTIALS to 6, RequestFailure.CONFIGURATION_ERROR to 6,
            RequestFailure.NETWORK_ERROR to 2, RequestFailure.TIMEOUT to 2, RequestFailure.UNKNOWN to -1)
        val agents = cases.map { (failure, _) ->
            FairBidBannerAgent("p_$failure").also {
                FairBidRouter.registerAgent("p_$failure", it)
                // A null failure passes null instead of a `BannerError`.
                FairBidRouter.onError("p_$failure", failure?.let { f -> BannerError(f, "error") })
            }
        }
        // With no condition given, this runs all three steps and its result is ignored.
        runLoopers(maxSteps = 3)
        assertEquals(cases.map { it.second }, agents.map { it.getErrorCode() })
    }
}
