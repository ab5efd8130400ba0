package com.cleversolutions

import android.os.Looper
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.InitializationResult
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.RequestTask
import com.cleversolutions.internal.mediation.AdsManagerImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Runs the main and the SDK worker loopers until [done] holds, moving the clock by [stepMillis]
 * whenever both are idle. While an okhttp call is under way the clock stands still (okhttp's own
 * timeouts bound the wait), so no SDK timeout fires before a local server's answer.
 */
fun runLoopers(stepMillis: Long = 100L, maxSteps: Int = 600, done: () -> Boolean = { false }): Boolean {
    var steps = 0
    while (steps < maxSteps) {
        ShadowLooper.getAllLoopers().forEach { org.robolectric.Shadows.shadowOf(it).idle() }
        if (done()) return true
        if (RequestTask.client.dispatcher.runningCallsCount() > 0) continue
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        steps++
    }
    return done()
}

/** Records what an app hears from a manager. */
class Events : InitializationListener, AdLoadCallback {
    val log = mutableListOf<String>()
    var init: InitializationResult? = null

    override fun onCASInitialized(result: InitializationResult) {
        init = result
        log += if (result.error == null) "init" else "init ${result.error}"
    }

    override fun onAdLoaded(type: AdType) {
        log += "loaded $type"
    }

    override fun onAdFailedToLoad(type: AdType, error: String) {
        log += "failed $type $error"
    }
}

fun testManager(events: Events, id: String = "demo", testMode: Boolean = true,
                extras: Map<String, String> = emptyMap(),
                context: android.content.Context = RuntimeEnvironment.getApplication()): AdsManagerImpl {
    val manager = AdsManagerImpl(
        ManagerBuilderImpl(id, context, testMode = testMode,
            initListener = events, extras = extras)
    )
    manager.getAdLoadCallbacks().add(events)
    return manager
}

/** A manager, not in test mode, started from [config]: the settings JSON cached (fresh) for [id]. */
fun cachedManager(events: Events, id: String, config: String, extras: Map<String, String> = emptyMap(),
                  context: android.content.Context = RuntimeEnvironment.getApplication()): AdsManagerImpl {
    com.cleversolutions.internal.ConfigStore.save(RuntimeEnvironment.getApplication(), id, config)
    return testManager(events, id, false, extras, context)
}

/** Records what the app hears from a show. */
class Shown : com.cleversolutions.ads.AdCallback {
    val log = mutableListOf<String>()
    var ad: com.cleversolutions.ads.AdAgent? = null
    override fun onShown(ad: com.cleversolutions.ads.AdAgent) { this.ad = ad; log += "shown" }
    override fun onShowFailed(message: String) { log += "failed $message" }
    override fun onClicked() { log += "clicked" }
    override fun onComplete() { log += "complete" }
    override fun onClosed() { log += "closed" }
}

/** Shows through [show]; expects shown (by [network]), complete and closed, and returns the shown ad. */
fun showToEnd(network: String, show: (Shown) -> Unit): com.cleversolutions.ads.AdAgent {
    val shown = Shown()
    show(shown)
    org.junit.Assert.assertTrue(runLoopers { shown.log.contains("closed") })
    org.junit.Assert.assertEquals(listOf("shown", "complete", "closed"), shown.log)
    org.junit.Assert.assertEquals(network, shown.ad!!.networkName)
    return shown.ad!!
}
