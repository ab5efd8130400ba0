package com.cleversolutions

import android.os.Looper
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.InitializationResult
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.mediation.AdsManagerImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Runs the main and the SDK worker loopers until [done] holds, moving the clock by [stepMillis]
 * whenever both are idle.
 */
fun runLoopers(stepMillis: Long = 100L, maxSteps: Int = 600, done: () -> Boolean = { false }): Boolean {
    repeat(maxSteps) {
        ShadowLooper.getAllLoopers().forEach { org.robolectric.Shadows.shadowOf(it).idle() }
        if (done()) return true
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
    }
    return done()
}

/** Records what an app hears from a manager. */
class Events : InitializationListener, AdLoadCallback {
    val log = mutableListOf<String>()
    var init: InitializationResult? = null

    override fun onCASInitialized(result: InitializationResult) {
        init = result
        log += "init"
    }

    override fun onAdLoaded(type: AdType) {
        log += "loaded $type"
    }

    override fun onAdFailedToLoad(type: AdType, error: String) {
        log += "failed $type $error"
    }
}

fun testManager(events: Events, id: String = "demo", testMode: Boolean = true,
                extras: Map<String, String> = emptyMap()): AdsManagerImpl {
    val manager = AdsManagerImpl(
        ManagerBuilderImpl(id, RuntimeEnvironment.getApplication(), testMode = testMode,
            initListener = events, extras = extras)
    )
    manager.getAdLoadCallbacks().add(events)
    return manager
}
