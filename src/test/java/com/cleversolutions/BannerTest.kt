package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.mediation.AdsManagerImpl
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Managers whose cached config (fresh, so no fetch) serves a Yandex banner with the given settings. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun manager(id: String, settings: String): AdsManagerImpl {
        return cachedManager(Events(), id, """{"providers":[{"net":"Yandex","settings":"$settings"}],"Banner":[0]}""")
    }

    @Test
    fun containerInActivityAttachesNetworkViewAndRefreshes() {
        val manager = manager("banner", """{\"banner_id\":\"R-M-1\"}""")
        val banner = CASBannerInternal(activity, AdSize.BANNER, manager)
        val shown = Shown()
        manager.setAdCallback(shown)
        activity.setContentView(banner)
        assertTrue(runLoopers { banner.childCount == 1 && shown.log.isNotEmpty() })
        val first = banner.getChildAt(0)
        assertTrue(first is BannerAdView)
        assertEquals(listOf("shown"), shown.log)
        assertEquals("Yandex", shown.ad!!.networkName)
        // After the refresh interval the next ad replaces it; destroyBanners empties the container.
        assertTrue(runLoopers { shown.log.size == 2 })
        assertTrue(banner.childCount == 1 && banner.getChildAt(0) !== first)
        assertEquals(listOf("shown", "shown"), shown.log)
        manager.destroyBanners()
        assertTrue(runLoopers { banner.childCount == 0 && !banner.hasAdContent() })
    }

    @Test
    fun failureReachesContainer() {
        val banner = CASBannerInternal(activity, AdSize.BANNER, manager("fail", "{}"))
        activity.setContentView(banner)
        assertTrue(runLoopers { banner.lastError != null })
        // The agent of an invalid configuration has no error code of its own: "No Fill".
        assertEquals(3, banner.lastError!!.code)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun disabledTypeTellsContainerAndResizedViewLoadsAtNewSize() {
        val manager = manager("off", """{\"banner_id\":\"R-M-1\"}""")
        manager.setUserProcessingEnabled(AdType.Banner, false)
        val banner = CASBannerInternal(activity, AdSize.BANNER, manager)
        activity.setContentView(banner)
        // Still 1002 from the controller rebuilt from the config (it takes over the queue).
        assertTrue(runLoopers { manager.initialized && banner.lastError?.code == 1002 })
        banner.setSize(AdSize.MEDIUM_RECTANGLE)
        manager.setUserProcessingEnabled(AdType.Banner, true)
        assertTrue(runLoopers { banner.childCount == 1 })
        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.adContent!!.agent.getSize())
    }
}
