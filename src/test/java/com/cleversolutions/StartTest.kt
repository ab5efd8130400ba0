/*
 * Starts a test-mode manager with the default demo id. Init must report no error and pass back the
 * same manager, both fullscreen formats must load, and exactly IronSource, Fyber and Yandex must
 * be registered.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.mediation.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun testModeStartCreatesNetworksAndLoads() {
        val events = Events()
        val manager = testManager(events)
        assertTrue(runLoopers { events.log.contains("loaded Interstitial") && events.log.contains("loaded Rewarded") })
        assertNull(events.init!!.error)
        assertSame(manager, events.init!!.manager)
        assertEquals(setOf("IronSource", "Fyber", "Yandex"), MediationManager.getNetworks().keys)
        println(events.log)
    }
}
