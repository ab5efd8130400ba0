/*
 * Robolectric tests of impression accounting and of how setting changes reach networks. The first
 * test seeds preferences with an earlier depth and revenue and serves the config from a
 * MockWebServer. It then shows an interstitial and a rewarded ad, checking each impression's depth
 * and revenue and the totals written back. The second test checks that debug and mute changes
 * reach the Tapjoy adapter only after it is initialized.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.adapters.TapjoyAdapter
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.PrefsHelper
import com.cleversolutions.internal.mediation.MediationManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountingTest {
    /**
     * Set before any test builds a manager.
     */
    init {
        TapjoyAdapter.enabled = true
    }

    @Test
    fun shownAdsAreRecordedOnTopOfTheLastStart() {
        val prefs = PrefsHelper.getPreferences(RuntimeEnvironment.getApplication())
        // The record an earlier start left behind.
        prefs.edit().putInt("prefs_impression_depth", 5).putLong("prefs_impression_revenue", 1000L).apply()
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(YANDEX_CONFIG)) }
        val events = Events()
        val manager = testManager(events, "accounting", testMode = false,
            extras = mapOf("settingsUrl" to server.url("/").toString()))
        // Waits until both the interstitial and the rewarded ad report loaded.
        assertTrue(runLoopers { "loaded Interstitial" in events.log && "loaded Rewarded" in events.log })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shown = Shown()
        manager.showInterstitial(activity, shown)
        assertTrue(runLoopers { "closed" in shown.log })
        // Interstitial floor 2.0 and rewarded floor 3.0 at the served revenue share 0.8.
        assertEquals(6, shown.ad!!.getImpressionDepth())
        // 2.0 × 0.8 = 1.6, and the depth goes from the stored 5 to 6.
        assertEquals(1.6, shown.ad!!.revenue, 1e-9)
        manager.showRewarded(activity, shown)
        assertTrue(runLoopers { shown.log.count { it == "closed" } == 2 })
        assertEquals(7, shown.ad!!.getImpressionDepth())
        // 3.0 × 0.8 = 2.4, and the depth rises to 7.
        assertEquals(2.4, shown.ad!!.revenue, 1e-9)
        // The figures fit revenue per thousand impressions kept in millionths: the stored 1000 is
        // 0.001, and adding 0.0016 and 0.0024 gives 0.005, saved back as 5000.
        assertEquals(0.005, shown.ad!!.getTotalRevenue(), 1e-9)
        assertEquals(7, prefs.getInt("prefs_impression_depth", 0))
        assertEquals(5000L, prefs.getLong("prefs_impression_revenue", 0L))
    }

    @Test
    fun debugAndMuteReachInitializedNetworksOnly() {
        val events = Events()
        testManager(events, "settings", testMode = false)
        assertTrue(runLoopers { events.init != null })
        val probe = MediationManager.getNetwork("Tapjoy") as TapjoyAdapter
        CAS.settings.debugMode = true
        CAS.settings.mutedAdSounds = true
        // After one step, nothing may have reached the adapter while it is uninitialized.
        runLoopers(maxSteps = 1)
        assertEquals(emptyList<String>(), probe.heard)
        // Started as a waterfall starts a network it needs.
        TaskScheduler.post { probe.initialize() }
        assertTrue(runLoopers(maxSteps = 1) { probe.isInitialized() })
        // debugMode goes true and then false before the step, so only the final false values are
        // heard, and the true set before initialization is not replayed.
        CAS.settings.debugMode = true
        CAS.settings.debugMode = false
        CAS.settings.mutedAdSounds = false
        runLoopers(maxSteps = 1)
        assertEquals(listOf("debug false on CAS.Worker", "mute false on CAS.Worker"), probe.heard)
    }
}
