/*
 * Tests the last-page ad, the app's own content that fills in when every network fails. `start`
 * builds a manager whose only provider, Yandex, has no ids, then sets that content. Fullscreen
 * shows draw the content in a dialog and banners load it as a `LastPageBannerView`. Content
 * without a destination URL is refused, so loads fail with "No Fill".
 */
package com.cleversolutions

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.mediation.AdsManagerImpl
import com.cleversolutions.lastpagead.LastPageBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's own ad where every network fails: a cached config (no test mode) whose Yandex has no ids. */
@RunWith(RobolectricTestRunner::class)
class LastPageTest {
    private val events = Events()
    /**
     * A tap on the page must open `destinationURL`.
     */
    private val content = LastPageAdContent(headline = "Own ad", destinationURL = "https://example.com/own")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun start(id: String, lastPage: LastPageAdContent): AdsManagerImpl {
        val manager = cachedManager(events, id,
            """{"providers":[{"net":"Yandex","settings":"{}"}],"Banner":[0],"Interstitial":[0],"Rewarded":[0]}""")
        manager.setLastPageAdContent(lastPage)
        return manager
    }

    @Test
    fun fullscreenShowPresentsLastPage() {
        val manager = start("fullscreen", content)
        // The interstitial reports loaded even though Yandex cannot fill it, because the last-page
        // content takes its place.
        assertTrue(runLoopers { "loaded Interstitial" in events.log })
        val shown = Shown()
        manager.showInterstitial(activity, shown)
        assertTrue(runLoopers { "shown" in shown.log })
        assertEquals("LastPage", shown.ad!!.networkName)
        // A tap opens the destination; the close button ends the show.
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        page.performClick()
        // The click starts an activity whose data is the destination URL.
        assertEquals(content.destinationURL, shadowOf(activity).nextStartedActivity.dataString)
        page.getChildAt(0).performClick()
        assertTrue(runLoopers { "closed" in shown.log })
        // The click is reported after shown and before complete and closed.
        assertEquals(listOf("shown", "clicked", "complete", "closed"), shown.log)
    }

    @Test
    fun bannerShowsLastPageInsteadOfFailure() {
        val manager = start("banner", content)
        // Waiting for init means the banner is created against a started manager.
        assertTrue(runLoopers { "init" in events.log })
        val banner = CASBannerInternal(activity, AdSize.BANNER, manager)
        val shown = Shown()
        banner.adCallback = shown
        activity.setContentView(banner)
        // The banner counts as loaded once it holds one child view.
        assertTrue(runLoopers { "loaded Banner" in events.log && banner.childCount == 1 })
        assertTrue(banner.adContent!!.agent is LastPageBannerView)
        assertEquals("LastPage", shown.ad!!.networkName)
        // No error is kept, since the last-page ad took the place of the failure.
        assertNull(banner.lastError)
    }

    @Test
    fun contentWithoutUrlIsRejected() {
        val manager = start("rejected", content)
        // Content without a URL makes the pending interstitial fail with "No Fill", and a later
        // show fails the same way.
        manager.setLastPageAdContent(LastPageAdContent(headline = "No destination"))
        assertTrue(runLoopers { "failed Interstitial No Fill" in events.log })
        val shown = Shown()
        manager.showInterstitial(activity, shown)
        assertTrue(runLoopers { shown.log.isNotEmpty() })
        assertEquals(listOf("failed No Fill"), shown.log)
    }
}
