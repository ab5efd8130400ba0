/*
 * Sets a process name ending in ":service", so the app runs as its second process. The manager is
 * then expected to switch itself to test mode even though `testMode` is false. It still builds the
 * Yandex network and loads an interstitial.
 */
package com.cleversolutions

import com.cleversolutions.internal.mediation.MediationManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class SecondProcessTest {
    @Test
    fun secondProcessStartsInTestModeWithNetworksRebuilt() {
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().packageName + ":service")
        val events = Events()
        val manager = testManager(events, testMode = false)
        assertTrue(runLoopers { events.log.contains("loaded Interstitial") })
        assertTrue(manager.isTestMode())
        assertTrue(MediationManager.getNetworks().containsKey("Yandex"))
    }
}
