/*
 * Tests the remote settings fetch, with a `MockWebServer` serving settings at the `settingsUrl`
 * extra and managers started out of test mode. One test checks the request, the applied config and
 * the prefs cache, and that a second start with the same id reuses the cache. The other checks
 * that a failed fetch while offline still completes init and caches nothing.
 */
package com.cleversolutions

import android.app.Activity
import android.net.ConnectivityManager
import com.cleversolutions.internal.PrefsHelper
import com.cleversolutions.internal.mediation.MediationManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A config of the Yandex network only, as the settings server sends it. */
const val YANDEX_CONFIG = """{"providers":[{"net":"Yandex","lvl":2,
    "settings":"{\"inter_id\":\"y_inter\",\"reward_id\":\"y_reward\"}"}],
    "Interstitial":[0],"Rewarded":[0],"iEcpm":[2.0],"rEcpm":[3.0],"revenueCommission":20,"waterfallName":"Remote"}"""

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val server = MockWebServer()
    /**
     * Only managers built with these extras reach this server.
     */
    private val extras = mapOf("settingsUrl" to server.url("/settings").toString())

    @Test
    fun fetchedConfigIsAppliedAndCachedForTheNextStart() {
        server.enqueue(MockResponse().setBody(YANDEX_CONFIG))
        val events = Events()
        val manager = testManager(events, "remote", testMode = false, extras = extras)
        assertTrue(runLoopers { events.log.contains("loaded Rewarded") })
        assertNull(events.init!!.error)
        val url = server.takeRequest().requestUrl!!
        assertEquals("remote", url.queryParameter("id"))
        // The query carries the manager id and the `networks` value built by the SDK.
        assertEquals("0001100000000100000", url.queryParameter("networks"))
        // The provider's `lvl` of 2 becomes its level.
        assertEquals(2, manager.config.providers[0]!!.level)
        // A `revenueCommission` of 20 leaves a share of 0.8, that is 1 - 20/100.
        assertEquals(0.8f, MediationManager.revenueShare)
        // Index 1 of Yandex's eCPM list holds 2.0, the config's `iEcpm` value.
        assertEquals(2f, MediationManager.getNetwork("Yandex")!!.adTypeECPM[1])
        // The fetched body is cached under "prefs_settings_" plus the manager id.
        val cached = PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).getString("prefs_settings_remote", "")!!
        assertTrue(cached.contains("Remote") && !cached.contains("actual"))

        val second = Events()
        // A second manager with the same id starts from that cache.
        testManager(second, "remote", testMode = false, extras = extras)
        assertTrue(runLoopers { second.log.contains("loaded Interstitial") })
        // The server still has exactly one request, so the second start fetched nothing.
        assertEquals(1, server.requestCount)

        // IronSource and Fyber, unnamed so far, were not started without their keys: named now, they serve.
        val keyed = Events()
        // This config names IronSource and Fyber with their settings and the IronSource app key,
        // and both formats must load.
        cachedManager(keyed, "keyed", "{providers:[{net:IronSource,settings:\"{inter_id:is_inter}\"}," +
            "{net:Fyber,settings:\"{app_id:app,reward_id:fb_reward}\"}],Interstitial:[0],Rewarded:[1],ironsource_app_id:key}",
            context = Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(runLoopers { keyed.log.containsAll(listOf("loaded Interstitial", "loaded Rewarded")) })
    }

    @Test
    fun offlineOrFailedFetchStillCompletesInit() {
        server.enqueue(MockResponse().setResponseCode(500))
        // The server answers 500, and the connectivity shadow reports no active network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val events = Events()
        testManager(events, "failing", testMode = false, extras = extras)
        // Init is reported exactly twice: first with the "No connection" error, then without an
        // error.
        assertTrue(runLoopers { events.log == listOf("init No connection", "init") })
        // The fetch is still sent once, although no network is active.
        assertEquals(1, server.requestCount)
        assertTrue(ShadowLog.getLogsForTag("CAS").any { it.msg.startsWith("Remote settings load failed [500]") })
        // A failed fetch leaves no cache entry for the id.
        assertFalse(PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).contains("prefs_settings_failing"))
    }
}
