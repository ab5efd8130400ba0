/*
 * Tests the IronSource adapter: a demand-only interstitial and a bidding rewarded run through a
 * cached-config manager with the activity as context. Error mapping, banner instance sharing and
 * the id check call agents and the adapter directly. `runLoopers` runs between each action and the
 * assertion that follows it.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.adapters.IronSourceAdapter
import com.cleversolutions.adapters.ironsource.IronSourceBannerAgent
import com.cleversolutions.adapters.ironsource.IronSourceInterstitialAgent
import com.cleversolutions.ads.mediation.MissingIdException
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.NetworkConfig
import com.ironsource.mediationsdk.logger.IronSourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A manager started from a cached config (lenient JSON) with one IronSource provider. */
    private fun start(events: Events, settings: String, format: String) = run {
        // The format name is both the manager id and the waterfall key, so each test gets its own
        // cached config, and `ironsource_app_id` gives the app key.
        cachedManager(events, format, "{providers:[{net:IronSource,settings:\"{$settings}\"}],$format:[0],ironsource_app_id:key}",
            context = activity)
    }

    @Test
    fun demandOnlyInterstitialLoadsAndShows() {
        val events = Events()
        val manager = start(events, "inter_id:is_inter", "Interstitial")
        assertTrue(runLoopers { events.log.contains("loaded Interstitial") })
        showToEnd("IronSource") { manager.showInterstitial(activity, it) }
    }

    @Test
    fun levelPlayRewardedWinsBid() {
        val events = Events()
        // `reward_rtb` makes the rewarded unit bid, and the test then expects a price of 1.0 with
        // accuracy 1.
        val manager = start(events, "reward_rtb:1", "Rewarded")
        assertTrue(runLoopers { events.log.contains("loaded Rewarded") })
        val ad = showToEnd("IronSource") { manager.showRewarded(activity, it) }
        assertEquals(1.0, ad.getPrice(), 1e-9)
        assertEquals(1, ad.getPriceAccuracy())
    }

    @Test
    fun loadErrorsMapOneLevelPlayBannerAtATimeAndIdsAreRequired() {
        val agent = IronSourceInterstitialAgent()
        // Error 509 maps to code 3 with "No Fill" and 520 to code 2 with "No connection". Any
        // other code gives 0 with the error's own message, and a null error gives 0 with "Empty
        // error".
        for ((error, expected) in listOf(IronSourceError(509, "x") to "3 No Fill", IronSourceError(520, "x") to "2 No connection",
                IronSourceError(1, "boom") to "0 boom", null to "0 Empty error")) {
            agent.onAdLoadFailed(error)
            // One looper step lets the posted failure land before the code and message are read.
            runLoopers(maxSteps = 1)
            assertEquals(expected, "${agent.getErrorCode()} ${agent.getStatusMessage()}")
        }
        // The locator is started with the activity before the banner agents are made and request.
        ServiceLocator.initialize(activity)
        val first = IronSourceBannerAgent()
        val second = IronSourceBannerAgent()
        first.onRequest()
        second.onRequest()
        // While the first banner holds the instance, the second ends in status 3 with "Instance
        // already used".
        assertTrue(runLoopers { first.isReady() && second.getStatus() == 3 })
        assertEquals("Instance already used", second.getStatusMessage())
        // Disposing the first agent frees the instance, so the second agent's next request can
        // become ready.
        first.disposeSafely()
        second.onRequest()
        assertTrue(runLoopers { second.isReady() })
        // Settings with no ids make `initInterstitial` throw `MissingIdException`.
        assertThrows(MissingIdException::class.java) { IronSourceAdapter().initInterstitial(NetworkConfig("IronSource", settings = "{}")) }
    }
}
