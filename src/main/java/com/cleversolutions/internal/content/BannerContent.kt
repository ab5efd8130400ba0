/*
 * Wraps a view-based mediation agent so its view can be moved into and out of an AdContainer on
 * the main thread, while tracking impression progress. impressionState moves from 0 to 1 on the
 * first successful attach, and to 2 when markImpressionComplete runs. resetState puts it back to
 * 0, so the next attach reports a show again. destroy blocks the content, drops the callback and
 * both agent listeners, and then queues disposal of the agent on TaskScheduler.
 */
package com.cleversolutions.internal.content

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.AdContainer
import com.cleversolutions.internal.mediation.AdController
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.lastpagead.LastPageBannerView

internal class BannerContent(
    val agent: ViewMediationAd,
    controller: AdController,
    callback: AdCallback?
) : ContentBase(controller, callback) {

    /**
     * 0 means no show reported yet, 1 means the show was reported on attach, and 2 means the
     * impression is complete. attachBanner and onImpressionComplete both read this value.
     */
    private var impressionState = 0

    fun setAgentListener(listener: AgentListener?) {
        agent.setMediationListener(listener)
    }

    fun reportMessage(message: String) {
        agent.log(message, false)
    }

    fun isLoaded(): Boolean {
        return agent.isReady()
    }

    fun isAvailable(): Boolean {
        return agent.canShow()
    }

    fun resetState() {
        impressionState = 0
    }

    @MainThread
    fun attachBanner(container: AdContainer): Boolean {
        // Returns false and leaves the container untouched when the agent has no view or the sizes
        // differ.
        val adView = agent.adView ?: run {
            agent.logError("Attached banner view are null")
            return false
        }
        if (container.getSize() != agent.getSize()) {
            agent.logError("Size not match with required: ${container.getSize()}")
            return false
        }
        // The view is re-parented only when it is not already in this container; a repeat attach
        // goes straight to the impression check. It must leave its old parent first, because
        // Android's addView throws for a child that already has a parent.
        if (adView.parent != container) {
            try {
                (adView.parent as? ViewGroup)?.removeView(adView)
            } catch (t: Throwable) {
                Log.e("CAS", "Catch Remove banner from parent:${t.javaClass.name}", t)
            }
            try {
                // The container is cleared so that it holds only this ad's view.
                container.removeAllViewsInLayout()
            } catch (t: Throwable) {
                Log.e("CAS", "Catch Remove all child:${t.javaClass.name}", t)
            }
            try {
                adView.visibility = View.VISIBLE
                container.addView(adView)
                agent.logInfo("Resume")
                agent.onShowFallback()
            } catch (t: Throwable) {
                agent.logError("Attach banner view: $t")
                // On failure the container is told, and false is returned before any impression is
                // counted.
                container.onAttachFailed()
                return false
            }
        }
        // Only the first successful attach since a reset counts. A LastPageBannerView skips
        // TryShow here and reports it in onImpressionComplete once the state reaches 2.
        if (impressionState == 0) {
            impressionState = 1
            if (agent !is LastPageBannerView) {
                tryShowAd(agent)
            }
            onAdShown(agent)
        }
        return true
    }

    @MainThread
    fun detachBanner(container: AdContainer) {
        val adView = agent.adView ?: run {
            agent.logError("Detach called but Ad View are Null")
            return
        }
        // An already hidden view returns early, so repeated detaches do not repeat the pause and
        // removal.
        if (adView.visibility == View.GONE) return
        try {
            agent.log("Hidden agent", true)
            agent.onPrepareShow()
        } catch (t: Throwable) {
            agent.logError("Exception on pause: $t")
        }
        try {
            adView.visibility = View.GONE
            container.removeView(adView)
        } catch (t: Throwable) {
            agent.logError("Remove ad from container: $t")
        }
    }

    @MainThread
    fun destroy() {
        callback = null
        blocked = true
        setAgentListener(null)
        agent.setContentListener(null)
        // Listeners are cleared before disposal is queued, and disposal runs through TaskScheduler
        // rather than in this call.
        TaskScheduler.execute {
            destroyAgent(this@BannerContent)
        }
    }

    private fun destroyAgent(ref: BannerContent) {
        ref.agent.disposeSafely()
    }

    @WorkerThread
    fun onImpressionComplete() {
        // TryShow is reported here only for a LastPageBannerView whose impression was marked
        // complete. Every agent then gets onViewDetached.
        if (impressionState >= 2) {
            when (agent) {
                is LastPageBannerView -> {
                    tryShowAd(agent)
                }
            }
        }
        try {
            agent.onViewDetached()
        } catch (t: Throwable) {
            agent.logError("Impression complete: $t")
        }
    }

    @WorkerThread
    fun markImpressionComplete() {
        agent.logInfo("The impression is complete")
        impressionState = 2
    }
}
