package com.cleversolutions.adapters

import com.cleversolutions.ads.mediation.MediationNetwork

/**
 * Test network, found by name for the registry key "Tapjoy" where a test sets [enabled] (elsewhere
 * its creation fails and the key is left out). It records the settings changes it hears.
 */
class TapjoyAdapter : MediationNetwork("Tapjoy") {
    val heard = mutableListOf<String>()

    init {
        check(enabled)
    }

    override fun getVersionAndVerify() = "1"

    override val requiredVersion get() = "1"

    override fun initMain() = onInitialized(true, "")

    override fun onDebugModeChanged(enabled: Boolean) {
        heard += "debug $enabled on ${Thread.currentThread().name}"
    }

    override fun onMuteAdSoundsChanged(enabled: Boolean) {
        heard += "mute $enabled on ${Thread.currentThread().name}"
    }

    companion object {
        var enabled = false
    }
}
