/*
 * Coordinates loading and showing of one ad type by combining a bidding manager with a waterfall
 * of network configs, both built in the constructor from the remote provider list. performRequest
 * starts bidding and attaches the waterfall. Both report back through resolveWinner, which
 * compares prices and ends in a win notice, onLoadSuccess or onRequestFailed, and that failure
 * path schedules a retry with a growing delay. A private integer state decides which load
 * callbacks fire, so repeated results do not notify twice. The owning manager is held weakly and
 * must be set with setManagerRef, since requests, shows and notifications return early without it.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.Analytics
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.bidding.CrossMediationUnit
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageAdWrapper
import java.lang.ref.WeakReference

/**
 * waterfallData holds indexes into remoteData.providers. Indexes past the last provider and null
 * entries are skipped.
 */
internal open class AdController(val type: AdType, remoteData: AdsInternalConfig, waterfallData: IntArray, size: AdSize?) {

    /**
     * Values used: 0 after resetState, 1 in notifyLoaded, 2 after failure notices, 3 in
     * notifyNoFill, and 4 while a request waits with no networks.
     */
    private var state = 0

    /**
     * Holding the manager weakly keeps this controller from keeping it alive. It is null until
     * setManagerRef is called, and release clears it on the released controller.
     */
    private var managerRef: WeakReference<AdsManagerImpl>? = null
    /**
     * Only applyFloor raises this value. performRequest and resolveWinner reset it to 0.0.
     */
    var requestFloor = 0.0
        private set

    val waterfall: Waterfall
    val biddingManager: BiddingManager

    /**
     * Holds the last Activity passed to show. Later show calls with a null activity, and the
     * interstitial redirect, reuse it.
     */
    var contextRef: WeakReference<Context?> = WeakReference(null)
    /**
     * Grows by one on each failed request and is reset by onLoadSuccess, which makes the retry
     * delay grow linearly.
     */
    private var retryCount = 0
    private var retryTask: ScheduledTask? = null

    val manager: AdsManagerImpl?
        get() = managerRef?.get()

    init {
        val providers = remoteData.providers
        val tag = type.name + if (size == null) "" else size.toString()
        val allBidItems = ArrayList<BiddingAgent>()
        // Initialize Bidding units of the networks
        if (remoteData.actual) {
            for (data in waterfallData) {
                if (data > providers.lastIndex) continue
                val net = providers[data] ?: continue
                if (containsUnit(allBidItems, net.net)) continue // Skip network that already has a Bidding unit
                val network = MediationManager.getNetwork(net.net) ?: continue
                if (network.state == 5) continue
                try {
                    val unit = network.initBidding(type.toFlag(), net, size)
                    if (unit != null) {
                        allBidItems.add(unit)
                    }
                } catch (ex: NotImplementedError) {
                    if (MediationManager.isDebugMode()) {
                        Log.d("CAS", tag + " [" + net.net + "] Bidding not implemented")
                    }
                } catch (th: Throwable) {
                    Log.e("CAS", "$tag [${net.net}] $th")
                }
            }
        }
        val waterfallManagers = ArrayList<NetworkConfig>(remoteData.providers.size)
        var highestLevel = 0
        // Collect Waterfall networks which have no Bidding unit
        if (remoteData.actual) {
            for (data in waterfallData) {
                try {
                    if (data > providers.lastIndex) continue
                    val net = providers[data] ?: continue
                    if (containsUnit(allBidItems, net.net)) continue // Skip network that already has a Bidding unit
                    val network = MediationManager.getNetwork(net.net)
                    if (network != null) {
                        // The state is read again after validateBeforeInit, so a network whose
                        // validation leaves it in state 5 is still excluded.
                        if (network.state == 1) {
                            network.validateBeforeInit()
                        }
                        if (network.state == 5) continue
                        if (net.level > highestLevel) {
                            highestLevel = net.level
                        }
                        waterfallManagers.add(net)
                    }
                } catch (th: Throwable) {
                    Log.e("CAS", "Catch $tag:${th.javaClass.name}", th)
                }
            }
        }
        // With fewer than six waterfall entries the level is dropped. For example, five entries
        // with levels up to 3 pass 0 to Waterfall.
        if (waterfallManagers.size < 6) {
            highestLevel = 0
        }
        val weakRef = WeakReference(this)
        // Sizes shorter than 50 get a bidding manager with no items.
        biddingManager = if (size != null && size.height < 50) {
            BiddingManager(type, emptyArray(), weakRef)
        } else {
            // Cross Mediation
            val crossBidItems = allBidItems.toMutableList()
            // Only CrossMediationUnit items reach the BiddingManager. A unit whose mediation
            // another collected agent also supports is only warned about and is still kept.
            crossBidItems.retainAll { item ->
                // Keep only CrossMediationUnit, warn when its unit is also used by another item
                if (item is CrossMediationUnit) {
                    if (allBidItems.any { it !== item && it.isMediationSupported(item.getMediation().lowercase(), item.getNetworkInfo()) }) {
                        Log.w("CAS", tag + "Cross mediation enable failed ${item.networkName} <- ${item.getMediation()}")
                    }
                    true
                } else {
                    false
                }
            }
            BiddingManager(type, crossBidItems.toTypedArray(), weakRef)
        }
        waterfall = Waterfall(type, waterfallManagers, highestLevel, weakRef)
        if (allBidItems.size != 0 || waterfallManagers.size != 0) {
            if (MediationManager.isDebugMode()) {
                Log.d("CAS", "$tag Init Bidding[${biddingManager.bidItems.size}] and Waterfall[${waterfallManagers.size}] networks")
            }
        } else {
            if (MediationManager.isDebugMode()) {
                Log.d("CAS", "$tag Prepare plug")
            }
        }
    }

    /**
     * Maps the AppLovin and Fyber config names to the names their bidding units report, so that
     * duplicates are detected.
     */
    private fun containsUnit(list: ArrayList<BiddingAgent>, net: String): Boolean {
        val alias = when (net) {
            "AppLovin" -> "MAX"
            "Fyber" -> "FairBid"
            else -> net
        }
        return list.any { it.networkName == alias }
    }

    /**
     * Applies to interstitials only. The request counter is compared with the wall clock in
     * milliseconds. With an interval of 30, a value less than 30000 ms before now counts as
     * cooldown.
     */
    private fun isInCooldown(): Boolean {
        if (type == AdType.Interstitial) {
            val interval = CAS.settings.interstitialInterval
            if (interval > 0 && MediationManager.requestCounter.get() + interval * 1000L > System.currentTimeMillis())
                return true
        }
        return false
    }

    fun registerAgent(agent: AdAgent) {
        managerRef?.get()?.notifyStatusChanged(agent)
    }

    /**
     * Fires onAdLoaded to each callback unless the state is already 1 or 3. The state becomes 1
     * even when the manager is gone. next is read before each callback, so the walk goes on even
     * if that callback unlinks its node.
     */
    private fun notifyLoaded() {
        if (state != 1 && state != 3) {
            state = 1
            val manager = managerRef?.get() ?: return
            var node = manager.getAdLoadCallbacks()?.getFirst()
            while (node != null) {
                val next = node.getNext()
                try {
                    node.getValue().onAdLoaded(type)
                } catch (cb: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", cb)
                }
                node = next
            }
        }
    }

    /**
     * Cancels any pending retry and resets the backoff before it notifies.
     */
    @WorkerThread
    open fun onLoadSuccess() {
        retryTask?.cancel()
        retryTask = null
        retryCount = 0
        notifyLoaded()
    }

    /**
     * When last page content exists, a failure counts as a load instead. Failure callbacks fire
     * only from state 0 and move it to 2, so repeated failures notify once until resetState.
     */
    open fun onRequestFailed(code: Int) {
        val manager = managerRef?.get() ?: return
        if (manager.getLastPageAdContent() == null) {
            if (state == 0) {
                state = 2
                val cause = PriceFormatter.getErrorMessage(code)
                var node = manager.getAdLoadCallbacks()?.getFirst()
                while (node != null) {
                    val next = node.getNext()
                    try {
                        node.getValue().onAdFailedToLoad(type, cause)
                    } catch (cb: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", cb)
                    }
                    node = next
                }
            }
        } else {
            notifyLoaded()
        }
        // A retry is scheduled whenever loading mode is not 5 and any networks exist, whatever
        // happened to the callbacks. If the delay base were 10000, retries would wait 1000, 2000
        // and then 3000 ms.
        if (CAS.settings.loadingMode != 5 && (waterfall.getAgents().isNotEmpty()
                        || biddingManager.bidItems.isNotEmpty())
        ) {
            // The task captures only a weak reference, so a pending retry does not keep a released
            // controller alive.
            val weakRef = WeakReference(this)
            retryTask?.cancel()
            val delay = PriceFormatter.getRetryDelayBase() / 10L * (++retryCount)
            logDebug("Wait of automatic request after $delay millis")
            retryTask = TaskScheduler.runDelayed(delay) { retryRequest(weakRef) }
        }
    }

    fun performRequest() {
        retryTask?.cancel()
        retryTask = null
        val manager = managerRef?.get() ?: return
        // A disabled manager reports code 1002 unless the state is already 2.
        if (!manager.isEnabled(type)) {
            logWarning("Request was rejected due to a disabled manager.")
            if (state != 2) {
                state = 2
                val cause = PriceFormatter.getErrorMessage(1002)
                var node = manager.getAdLoadCallbacks()?.getFirst()
                while (node != null) {
                    val next = node.getNext()
                    try {
                        node.getValue().onAdFailedToLoad(type, cause)
                    } catch (cb: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", cb)
                    }
                    node = next
                }
            }
            return
        }
        // With networks, the floor is reset, bidding starts first and the waterfall is then
        // attached to this controller.
        if (waterfall.getNetData().isNotEmpty() || biddingManager.bidItems.isNotEmpty()) {
            requestFloor = 0.0
            biddingManager.startRequest(this)
            waterfall.attachController(this)
        } else if (manager.isTestMode()) {
            onRequestFailed(3)
        } else {
            // Without networks outside test mode, the first call only marks state 4. A second call
            // while in state 4 sets 0 so that onRequestFailed notifies with code 3, and then the
            // state returns to 4.
            if (state == 4) {
                state = 0
                onRequestFailed(3)
            } else {
                logDebug("The request is pending until the initialization is complete.")
            }
            state = 4
        }
    }

    /**
     * Skipped when loading mode is 5.
     */
    open fun retryRequest() {
        if (CAS.settings.loadingMode != 5) {
            performRequest()
        }
    }

    /**
     * Unlike the other failure paths, this one notifies without a state guard. State 3 makes
     * notifyLoaded a no-op until resetState.
     */
    fun notifyNoFill() {
        state = 3
        val cause = PriceFormatter.getErrorMessage(1001)
        val manager = managerRef?.get() ?: return
        var node = manager.getAdLoadCallbacks()?.getFirst()
        while (node != null) {
            val next = node.getNext()
            try {
                node.getValue().onAdFailedToLoad(type, cause)
            } catch (cb: Throwable) {
                Log.e("CAS", "Catched SafeEvent", cb)
            }
            node = next
        }
    }

    /**
     * Checks run in this order: activity, enabled manager, cooldown, an ad already showing, app
     * paused, best ad, interstitial redirect, last page content. Each early exit reports its code
     * through FullscreenContent. Cooldown is checked only when ignoreCooldown is true.
     */
    @WorkerThread
    fun show(context: Activity?, callback: AdCallback?, ignoreCooldown: Boolean) {
        val activity = if (context != null) {
            contextRef = WeakReference(context)
            context
        } else {
            contextRef.get() as? Activity ?: ServiceLocator.activityOrNull
        }
        val onShow = FullscreenContent(this, callback)
        if (activity == null) {
            Log.e("CAS", getTypeName() + "Activity to present ads are lost.")
            onShow.reportShowError(0)
            return
        }
        val manager = managerRef?.get()
        if (manager == null || !manager.isEnabled(type)) {
            onShow.reportShowError(1002)
            return
        }
        if (ignoreCooldown && isInCooldown()) {
            onShow.reportShowError(2001)
            return
        }
        if (FullscreenContent.isShowing()) {
            onShow.reportShowError(2002)
            Analytics.trackShowFailed(type.name, "Displayed:" + FullscreenContent.currentAdId)
            return
        }
        if (ServiceLocator.isAppPaused()) {
            onShow.reportShowError(2003)
            Analytics.trackShowFailed(type.name, "AppPaused")
            return
        }
        // forceUse is false here, so the chosen waterfall agent is not recreated.
        val bestAd = pickBestAd(false)
        if (bestAd != null) {
            onShow.startShow(bestAd)
            return
        }
        // The redirected show passes false, so the interstitial skips its cooldown check.
        if (type == AdType.Rewarded && CAS.settings.allowInterstitialRedirect) {
            if (manager.isEnabled(AdType.Interstitial)) {
                val interManager = manager.getFullscreenManager(AdType.Interstitial)
                if (interManager != null) {
                    logDebug("Ad not ready. But impression redirected to Interstitial Ad")
                    interManager.show(contextRef.get() as? Activity, callback, false)
                    return
                }
            }
        }
        val lastPageContent = manager.getLastPageAdContent()
        if (lastPageContent == null) {
            logDebug("Show Failed. Ad are not ready to show.")
            FullscreenContent.runPendingActions()
            if (TaskScheduler.isNetworkConnected()) {
                Analytics.trackShowFailed(type.name, "NoFill")
                onShow.reportShowError(1001)
            } else {
                Analytics.trackShowFailed(type.name, "NoNet")
                onShow.reportShowError(2)
            }
            return
        }
        onShow.startShow(LastPageAdWrapper(lastPageContent, waterfall))
    }

    /**
     * A bid wins only when its price is strictly above the waterfall's price, or above 0.0 when no
     * waterfall ad is ready. For example, waterfall 1.2 against a bid of 1.5 returns the bid agent
     * and releases its unit, while equal prices return the waterfall agent. A bid unit with a null
     * agent falls through to the waterfall.
     */
    fun pickBestAd(forceUse: Boolean): BaseMediationAd? {
        val waterfallAgent = waterfall.getReadyAgent()
        val biddingUnit = biddingManager.findReadyUnit()
        if (biddingUnit != null && (waterfallAgent?.getPrice() ?: 0.0) < biddingUnit.getPrice()) {
            val biddingAgent = biddingUnit.agent
            if (biddingAgent != null) {
                biddingManager.releaseUnit(biddingUnit)
                return biddingAgent
            }
        }
        if (waterfallAgent != null) {
            if (forceUse) {
                // The recreated agent replaces this one inside the waterfall. The instance that
                // was picked is still returned.
                waterfall.recreateAgent(waterfallAgent)
            }
            return waterfallAgent
        }
        return null
    }

    /**
     * State 4 survives a reset, so a pending request still fails on the next performRequest.
     */
    fun resetState() {
        if (state == 4) return
        state = 0
    }

    /**
     * Follows the checks in show, plus one rule: with forceShow, state 3 and loading mode 5, the
     * answer is false. The redirect asks the interstitial with forceShow true and no cooldown
     * check.
     */
    fun canShow(forceShow: Boolean, ignoreCooldown: Boolean): Boolean {
        val manager = managerRef?.get() ?: return false
        if (!manager.isEnabled(type)) return false
        if (forceShow && state == 3 && CAS.settings.loadingMode == 5)
            return false
        if (ignoreCooldown && isInCooldown()) return false
        if (manager.getLastPageAdContent() != null) return true
        if (waterfall.getReadyAgent() != null) return true
        if (biddingManager.findReadyUnit() != null) return true
        if (type == AdType.Rewarded && CAS.settings.allowInterstitialRedirect)
            return manager.getFullscreenManager(AdType.Interstitial)?.canShow(true, false) == true
        return false
    }

    /**
     * Only raises the floor. A lower value is ignored.
     */
    fun applyFloor(value: Double, allowWaterfallRequest: Boolean) {
        if (requestFloor < value) {
            requestFloor = value
            logDebug("Apply request floor " + PriceFormatter.formatPrice(value))
        }
    }

    /**
     * This is called repeatedly and does nothing until bidding can request again and the waterfall
     * has finished.
     */
    @WorkerThread
    fun resolveWinner() {
        if (!biddingManager.canRequest) {
            logDebug("Wait of Bidding request")
            return // Waiting Bidding request
        } else if (!waterfall.isFinished()) {
            logDebug("Wait of Waterfall request")
            return // Waiting Waterfall request
        }
        requestFloor = 0.0 // Reset floor
        val biddingUnit = biddingManager.findBestAvailableUnit()
        val waterfallAd = waterfall.getReadyAgent()
        if (biddingUnit != null) {
            val biddingPrice = biddingUnit.getPrice()
            if (waterfallAd == null) {
                logDebug("Bidding wins with price " + PriceFormatter.formatPrice(biddingPrice))
                // Win. No Waterfall ad
                biddingManager.sendWinNotice(biddingUnit, waterfall.findPriceBelow(biddingPrice))
                return
            }
            val waterfallPrice = waterfallAd.getPrice()
            // A bid of 2.0 against a waterfall of 1.0 wins, with a notice price of 1.0 + 1.0 × 0.1
            // = 1.1. A bid price of 0.0 never wins here.
            if (biddingPrice > 0.0 && waterfallPrice < biddingPrice) {
                // Win. Better price then Another
                logDebug("Bidding wins with price ${PriceFormatter.formatPrice(biddingPrice)}, Waterfall ${PriceFormatter.formatPrice(waterfallPrice)}")
                biddingManager.sendWinNotice(biddingUnit, waterfallPrice + (biddingPrice - waterfallPrice) * 0.1)
                return
            }
        }
        if (waterfallAd != null) {
            val waterfallPrice = waterfallAd.getPrice()
            if (biddingUnit != null) {
                logDebug("Waterfall wins with price ${PriceFormatter.formatPrice(waterfallPrice)}, Bidding ${PriceFormatter.formatPrice(biddingUnit.getPrice())}")
            } else {
                logDebug("Waterfall wins with price " + PriceFormatter.formatPrice(waterfallPrice))
            }
            // A waterfall win reports the loss to bidding and then completes the load through
            // onLoadSuccess.
            biddingManager.notifyLoss(waterfallPrice, waterfallAd.networkName)
            onLoadSuccess()
            return
        }
        logDebug("Bidding and Waterfall No Fill")
        // Takes the highest error code among the waterfall agents. When no agent has one, code 3
        // is used.
        var errorCode = -1 // Highest error code of Waterfall agents
        waterfall.getAgents().forEach { engagedNet ->
            if (engagedNet != null && errorCode < engagedNet.getErrorCode()) {
                errorCode = engagedNet.getErrorCode()
            }
        }
        if (errorCode < 0) errorCode = 3
        onRequestFailed(errorCode)
    }

    /**
     * Resolves the weak reference from a scheduled task. A collected controller means the retry is
     * dropped.
     */
    private fun retryRequest(ref: WeakReference<AdController>) {
        ref.get()?.let { controller ->
            logDebug("Automatic request retry $retryCount")
            controller.retryRequest()
        }
    }

    /**
     * Tears down the given controller's bidding, waterfall, retry and manager link, then requests
     * on this controller. With loading mode 5 it requests only if the given controller's state was
     * 4.
     */
    @WorkerThread
    open fun release(controller: AdController) {
        // Destroy all loaders of the controller
        controller.biddingManager.reset()
        controller.waterfall.destroy()
        controller.retryTask?.cancel()
        controller.retryTask = null
        controller.managerRef = null
        // Request ads again
        if (controller.state != 4 && CAS.settings.loadingMode == 5) return
        performRequest()
    }

    fun setManagerRef(ref: WeakReference<AdsManagerImpl>?) {
        managerRef = ref
    }

    /**
     * Logs with the type-name prefix, only in debug mode.
     */
    fun logDebug(message: String) {
        if (MediationManager.isDebugMode()) {
            Log.d("CAS", getTypeName() + " " + message)
        }
    }

    fun logWarning(message: String) {
        Log.w("CAS", getTypeName() + " " + message)
    }

    open fun getTypeName(): String = type.name

}
