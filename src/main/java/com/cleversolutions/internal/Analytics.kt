/*
 * Every entry point formats one line and passes it to log, which writes it under the "CAS" tag
 * only while MediationManager reports debug mode; countImpression also updates the shared
 * per-network counter whatever the mode.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.mediation.AdsManagerImpl
import com.cleversolutions.internal.mediation.MediationManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Event sink of the SDK: impressions are counted per network, events are written to the log in
 * debug mode.
 */
internal object Analytics {
    val impressions: MutableMap<String, Int> = ConcurrentHashMap()

    fun onManagerConfigured(m: AdsManagerImpl) {
        log("Configured [${m.getManagerId()}] waterfall ${m.config.waterfallName}")
    }

    fun trackShowFailed(adType: String, reason: String) {
        log("$adType show failed: $reason")
    }

    fun countImpression(agent: BaseMediationAd) {
        // merge puts 1 for a new network name and otherwise adds 1 atomically in the concurrent
        // map, so the third impression of one network logs #3.
        val count = impressions.merge(agent.networkName, 1, Int::plus)
        log("Impression ${agent.networkName} #$count")
    }

    fun logEvent(agent: BaseMediationAd, action: String, waterfallName: String, countAsShow: Boolean) {
        log("${agent.getAdType().name} $action [${agent.networkName}] in $waterfallName${if (countAsShow) " (show)" else ""}")
    }

    private fun log(message: String) {
        if (MediationManager.isDebugMode()) Log.d("CAS", "Analytics | $message")
    }
}
