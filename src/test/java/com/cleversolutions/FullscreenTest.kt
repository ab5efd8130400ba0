package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.PrefsHelper
import com.cleversolutions.internal.mediation.AdsManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Interstitial and rewarded of managers whose fresh cached config (no fetch, no test mode) names the waterfall. */
@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    private val events = Events()
    private lateinit var screen: ActivityController<Activity>

    private fun yandex(inter: String, reward: String) =
        """{"net":"Yandex","settings":"{\"inter_id\":\"$inter\",\"reward_id\":\"$reward\"}"}"""

    /** Starts a manager on [providers], waits for [loaded] load events, then opens an activity. */
    private fun start(id: String, providers: List<String>, vararg loaded: String): AdsManagerImpl {
        val order = providers.indices.joinToString(",")
        val manager = cachedManager(events, id,
            """{"providers":[${providers.joinToString(",")}],"Interstitial":[$order],"Rewarded":[$order],"ironsource_app_id":"key"}""")
        assertTrue(runLoopers { events.log.containsAll(loaded.toList()) })
        screen = Robolectric.buildActivity(Activity::class.java).setup()
        return manager
    }

    /** Shows through [show], expects shown (by [network]), complete, closed, and the next load. */
    private fun showAndReload(type: AdType, network: String, show: (Shown) -> Unit) {
        events.log.clear()
        showToEnd(network, show)
        assertTrue(runLoopers { "loaded $type" in events.log })
    }

    @Test
    fun interstitialLoadsShowsAndReloads() {
        val manager = start("inter", listOf(yandex("y_inter", "y_reward")), "loaded Interstitial")
        showAndReload(AdType.Interstitial, "Yandex") { manager.showInterstitial(screen.get(), it) }
    }

    @Test
    fun rewardedCompletesOnRewardAndReloads() {
        val manager = start("reward", listOf(yandex("y_inter", "y_reward")), "loaded Rewarded")
        showAndReload(AdType.Rewarded, "Yandex") { manager.showRewarded(screen.get(), it) }
    }

    @Test
    fun emptyIdFailsOverToNextNetwork() {
        // IronSource has no ids, so Yandex fills the interstitial; nothing has a rewarded id.
        start("failover", listOf("""{"net":"IronSource","settings":"{}"}""", yandex("y_inter", "")),
            "loaded Interstitial", "failed Rewarded No Fill")
    }

    @Test
    fun secondRequestWithNoNetworkToAskFails() {
        // The config's only network has no adapter: the first request waits, a second one fails.
        val manager = cachedManager(events, "none", "{providers:[{net:AdMob}],Interstitial:[0]}")
        assertTrue(runLoopers { "init" in events.log })
        runLoopers(maxSteps = 1)
        manager.reloadInterstitial()
        assertTrue(runLoopers { "failed Interstitial No Fill" in events.log })
    }

    @Test
    fun showRefusals() {
        // Only the interstitial fills: a rewarded show goes to it, and while it shows another show is refused.
        val manager = start("refusals", listOf(yandex("y_inter", "")), "loaded Interstitial", "failed Rewarded No Fill")
        val activity = screen.get()
        val second = Shown()
        showAndReload(AdType.Interstitial, "Yandex") {
            manager.showRewarded(activity, it)
            assertTrue(runLoopers { "shown" in it.log })
            manager.showInterstitial(activity, second)
        }
        assertEquals(listOf("failed Another fullscreen ad is already displayed"), second.log)
        fun refusal(show: (Shown) -> Unit): String {
            val shown = Shown()
            show(shown)
            assertTrue(runLoopers { shown.log.isNotEmpty() })
            return shown.log.single()
        }
        CAS.settings.interstitialInterval = 1000
        assertEquals("failed Interval between impressions has not yet passed",
            refusal { manager.showInterstitial(activity, it) })
        CAS.settings.interstitialInterval = 0
        CAS.settings.allowInterstitialRedirect = false
        assertEquals("failed No Fill", refusal { manager.showRewarded(activity, it) })
        CAS.settings.allowInterstitialRedirect = true
        screen.pause()
        assertEquals("failed Application is paused", refusal { manager.showInterstitial(activity, it) })
        screen.resume()
        // A disabled type refuses shows and loads; enabled again it loads and the mask is saved.
        manager.setUserProcessingEnabled(AdType.Interstitial, false)
        assertEquals("failed Manager is disabled", refusal { manager.showInterstitial(activity, it) })
        events.log.clear()
        manager.reloadInterstitial()
        assertTrue(runLoopers { "failed Interstitial Manager is disabled" in events.log })
        manager.setUserProcessingEnabled(AdType.Interstitial, true)
        assertTrue(runLoopers { "loaded Interstitial" in events.log })
        assertEquals(7, PrefsHelper.getPreferences(activity).getInt("prefs_enabled_placements", 0))
    }
}
