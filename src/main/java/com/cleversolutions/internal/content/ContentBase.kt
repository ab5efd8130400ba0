/*
 * Shared base for banner and fullscreen content. It holds the controller, the current callback and
 * a blocked flag. It reports analytics events and schedules the clicked and shown callbacks
 * through CallbackRunner. Subclasses override the show-failed, closed and completed hooks, which
 * do nothing here.
 */
package com.cleversolutions.internal.content

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.Analytics
import com.cleversolutions.internal.mediation.AdController
import com.cleversolutions.internal.mediation.MediationManager

internal abstract class ContentBase(
    val controller: AdController,
    var callback: AdCallback?
) {
    /**
     * Subclasses set this once the content is finished, and FullscreenContent checks it to ignore
     * later events.
     */
    protected var blocked = false

    protected fun tryShowAd(agent: BaseMediationAd) {
        reportEvent("TryShow", agent, true)
    }

    @WorkerThread
    open fun onShowFailed(agent: BaseMediationAd, error: String) {
    }

    open fun onAdClosed(agent: BaseMediationAd) {
    }

    open fun onAdCompleted(agent: BaseMediationAd) {
    }

    fun onAdClicked(agent: BaseMediationAd) {
        agent.logInfo("Click")
        // The click is logged without counting as a show.
        reportEvent("Click", agent, false)
        CallbackRunner(callback).schedule(AdEvent.CLICKED, Unit)
    }

    fun onAdShown(agent: BaseMediationAd) {
        // The callback receives a snapshot of the agent's impression data
        val snapshot = AdSnapshot(agent)
        val creativeId: String? = snapshot.creativeId
        if (creativeId != null) {
            agent.logInfo("Shown creative: $creativeId")
        } else {
            agent.logInfo("Shown")
        }
        CallbackRunner(callback).schedule(AdEvent.SHOWN, snapshot)
    }

    protected fun reportEvent(action: String, agent: BaseMediationAd, countAsShow: Boolean) {
        // A null testMode counts as off. Agents with an empty network name are never reported.
        if (MediationManager.testMode == true || agent.networkName.isEmpty()) return
        // A show by a "LastPage" agent is logged as an event but adds no revenue and no impression
        // count.
        if (countAsShow && agent.networkName != "LastPage") {
            // If the context is gone, revenue recording is skipped but the impression is still
            // counted.
            controller.contextRef.get()?.let {
                MediationManager.recordImpression(it, agent.revenue)
            }
            Analytics.countImpression(agent)
        }
        // Without a manager, no event is logged, though an impression may already have been
        // counted.
        val manager = controller.manager ?: return
        Analytics.logEvent(agent, action, manager.config.waterfallName, countAsShow)
    }
}
