/*
 * Tests the Yandex adapter with the other networks blocked through the `blockNets` extra.
 * Fullscreen ads load and show through a test-mode manager, and banners of three sizes must log
 * their demo unit ids. Request targeting and error codes are checked on an agent directly.
 */
package com.cleversolutions

import android.app.Activity
import android.location.Location
import android.widget.LinearLayout
import com.cleversolutions.adapters.yandex.YandexInterstitialAgent
import com.cleversolutions.adapters.yandex.createAdRequest
import com.cleversolutions.adapters.yandex.handleAdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.CASBannerInternal
import com.yandex.mobile.ads.common.AdRequestError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Test mode with the other networks blocked: the demo config leaves Yandex alone. */
@RunWith(RobolectricTestRunner::class)
class YandexTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and log.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = Events()

    /**
     * `blockNets` lists the blocked network names separated by a space.
     */
    private fun yandexManager() = testManager(events, extras = mapOf("blockNets" to "IronSource Fyber"))

    @Test
    fun interstitialAndRewardedLoadAndShowThroughManager() {
        val manager = yandexManager()
        assertTrue(runLoopers { events.log.containsAll(listOf("loaded Interstitial", "loaded Rewarded")) })
        val inter = Shown()
        manager.showInterstitial(activity, inter)
        assertTrue(runLoopers { inter.log.contains("closed") })
        assertEquals(listOf("shown", "complete", "closed"), inter.log)
        assertEquals("Yandex", inter.ad!!.networkName)
        val rewarded = Shown()
        manager.showRewarded(activity, rewarded)
        assertTrue(runLoopers { rewarded.log.contains("closed") })
        assertEquals(listOf("shown", "complete", "closed"), rewarded.log)
    }

    @Test
    fun bannerUsesDemoUnitIdBySize() {
        // Debug mode is set before the manager is built, because the check below reads the "CAS"
        // log tag.
        CAS.settings.debugMode = true
        val manager = yandexManager()
        val layout = LinearLayout(activity)
        // An 800x120 size is expected to yield the 728x90 unit id, so the id follows a standard
        // size picked from the requested one.
        for (size in listOf(AdSize.BANNER, AdSize(800, 120), AdSize.MEDIUM_RECTANGLE)) {
            layout.addView(CASBannerInternal(activity, size, manager))
        }
        activity.setContentView(layout)
        // The stand-in reports its impression data (with the unit id) once attached; the agent logs it.
        val ids = listOf("R-M-DEMO-320x50", "R-M-DEMO-728x90", "R-M-DEMO-300x250")
        // Polls until each id appears in some "CAS" log message.
        assertTrue(runLoopers { ids.all { id -> ShadowLog.getLogsForTag("CAS").any { id in it.msg } } })
    }

    @Test
    fun adRequestTargetingAndErrorMapping() {
        val agent = YandexInterstitialAgent("unit")
        val location = Location("gps")
        // Age 30, gender 2 and a location should reach the request as "30", "female" and the same
        // `Location` object.
        CAS.targeting.apply { age = 30; gender = 2; this.location = location }
        agent.createAdRequest().apply { assertEquals("30", age); assertEquals("female", gender); assertSame(location, this.location) }
        CAS.targeting.apply { age = 0; gender = 1; this.location = null }
        // Age 0 is left out as null, gender 1 becomes "male", and a null location stays null.
        agent.createAdRequest().apply { assertNull(age); assertEquals("male", gender); assertNull(this.location) }
        CAS.targeting.gender = 3
        // Gender 3 has no mapping and leaves the request's gender null.
        assertNull(agent.createAdRequest().gender)

        // Yandex code 2 should give error 6, 3 gives 2 with "No connection", 4 gives 3 with "No
        // Fill", and 5 gives 0. Codes 2 and 5 keep the error's own message.
        for ((code, expected) in listOf(2 to (6 to "bad"), 3 to (2 to "No connection"), 4 to (3 to "No Fill"), 5 to (0 to "bad"))) {
            agent.handleAdError(AdRequestError(code, "bad"))
            runLoopers(maxSteps = 1)
            assertEquals(expected, agent.getErrorCode() to agent.getStatusMessage())
        }
    }
}
