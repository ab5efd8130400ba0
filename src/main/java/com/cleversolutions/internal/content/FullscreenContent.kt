/*
 * Runs fullscreen ad shows, keeping the active content in the companion's current and queuing
 * actions to run when it ends. startShow makes this content current, reports TryShow and passes
 * itself to the agent as the show listener. onShowFailed and onAdClosed act only while this
 * content is unblocked and current, and they then block it, so only the first ending counts. A
 * failed regular agent is disposed and re-registered, and the controller is asked to show again
 * with the same callback. A close schedules the callback, runs the pending actions and then,
 * depending on the loading mode, either reports no fill or resets and requests again.
 */
package com.cleversolutions.internal.content

import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.internal.BannerEvents
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.mediation.AdController
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.lastpagead.LastPageAdWrapper

internal class FullscreenContent(
    controller: AdController,
    callback: AdCallback?
) : ContentBase(controller, callback) {

    companion object {
        var current: FullscreenContent? = null
            private set
        /**
         * Being a HashSet, the same Runnable instance is queued only once, and run order is not
         * defined.
         */
        private val pendingActions = HashSet<Runnable>()

        @JvmStatic
        fun isShowing(): Boolean {
            return current != null
        }

        @JvmStatic
        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }

        @JvmStatic
        val currentAdId: String?
            get() = current?.currentAgent?.networkName

        @JvmStatic
        fun runPendingActions() {
            if (pendingActions.isNotEmpty()) {
                // A failing action is logged and the rest still run. All are taken off first, so an
                // action added meanwhile waits for the next run.
                val actions = pendingActions.toList()
                pendingActions.clear()
                actions.forEach {
                    try {
                        it.run()
                    } catch (t: Throwable) {
                        Log.e("CAS", "Catch Resume action after ad closes:${t.javaClass.name}", t)
                    }
                }
            }
        }
    }

    private var currentAgent: BaseMediationAd? = null
    /**
     * Ensures that completion is delivered at most once per content.
     */
    private var completed = false

    @WorkerThread
    fun startShow(agent: BaseMediationAd) {
        current = this
        currentAgent = agent
        tryShowAd(agent)
        agent.showAd(this)
    }

    @WorkerThread
    override fun onShowFailed(agent: BaseMediationAd, error: String) {
        if (blocked || this !== current) return
        blocked = true
        current = null
        currentAgent = null
        agent.setContentListener(null)
        agent.logError("Show failed: $error")
        // A LastPageAdWrapper failure ends the show: error code 0 is reported and pending actions
        // run, with no retry.
        if (agent is LastPageAdWrapper) {
            reportShowError(0)
            runPendingActions()
        } else {
            // An empty error string skips the analytics event but is still set as the status
            // message.
            if (error.isNotEmpty()) {
                reportEvent("Fail:$error", agent, false)
            }
            agent.setStatusMessage(error)
            agent.startTimer(-1L, 3)
            agent.disposeSafely()
            controller.registerAgent(agent)
            controller.show(null, callback, false)
        }
    }

    override fun onAdClosed(agent: BaseMediationAd) {
        if (blocked || this !== current) return
        blocked = true
        current = null
        currentAgent = null
        agent.setContentListener(null)
        agent.logInfo("Closed")
        reportEvent("Closed", agent, false)
        val event: Int

        // For an interstitial, requestCounter takes the current time. The first close without an
        // earlier completion sends COMPLETED_AND_CLOSED, which calls onComplete and then onClosed.
        // Other types send only CLOSED and notify BannerEvents.
        if (controller.type == AdType.Interstitial) {
            MediationManager.requestCounter.set(System.currentTimeMillis())
            if (!completed) {
                completed = true
                event = AdEvent.COMPLETED_AND_CLOSED
            } else {
                event = AdEvent.CLOSED
            }
        } else {
            event = AdEvent.CLOSED
            BannerEvents.onFullscreenClosed()
        }

        CallbackRunner(callback).schedule(event, Unit)
        runPendingActions()

        if (CAS.settings.loadingMode == 5) {
            controller.notifyNoFill()
        } else {
            controller.resetState()
            controller.performRequest()
        }
    }

    override fun onAdCompleted(agent: BaseMediationAd) {
        // Only rewarded content delivers COMPLETED here. Interstitial completion is sent on close
        // instead.
        if (blocked || completed || this !== current) return
        if (controller.type == AdType.Rewarded) {
            completed = true
            agent.logInfo("Completed")
            CallbackRunner(callback).schedule(AdEvent.COMPLETED, Unit)
        }
    }

    /**
     * Blocks the content and schedules SHOW_FAILED with PriceFormatter's message for the code. It
     * leaves current unchanged.
     */
    fun reportShowError(errorCode: Int) {
        blocked = true
        CallbackRunner(callback).schedule(
            AdEvent.SHOW_FAILED,
            PriceFormatter.getErrorMessage(errorCode)
        )
    }
}
