/*
 * Runs a bidding round for one ad type over a fixed array of BiddingAgent units, then loads and
 * reports the winner to an AdController that is held only weakly. startRequest posts a BiddingFlow
 * to TaskScheduler. The bid callbacks onBidSuccess and onBidFailed pass each result to that flow,
 * and onRequestTaskFinished asks the controller to resolve a winner. sendWinNotice reports a
 * clearing price to the winner and then loads its content, with this manager as the agent's
 * listener until onAgentLoaded or onAgentFailed fires. The shared state is the current flow and
 * the load timer: while either is active no new round starts, and reset clears both.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BidError
import com.cleversolutions.ads.bidding.BidLossInfo
import com.cleversolutions.ads.bidding.BidNoticeCallback
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.Logger
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.AdController
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.ScheduledUnitTask
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Implements MediationLogger so units can log through it, and AgentListener so the winner's load
 * result comes back here.
 */
internal class BiddingManager(
    val adType: AdType,
    val bidItems: Array<BiddingAgent>,
    weakController: WeakReference<AdController>
) : MediationLogger, AgentListener {

    /**
     * Replaced on every startRequest, so callbacks reach the newest controller. Because it is
     * weak, each use must cope with a null controller.
     */
    private var controllerRef: WeakReference<AdController> = weakController

    /**
     * Read once at construction. It works because controllerRef is initialized on the line above
     * and controller is a getter over it. It falls back to 0.0 when the controller is already
     * gone.
     */
    val startPrice: Double = controller?.requestFloor ?: 0.0

    /**
     * The running bid flow, or null when idle.
     */
    private var task: BiddingFlow? = null

    /**
     * Active while the winner's content loads. It is cancelled on load success, on failure, on a
     * thrown error and on reset.
     */
    private val loadTimer: ScheduledUnitTask = ScheduledUnitTask()

    init {
        // Gives each unit a weak back-reference to this manager.
        for (item in bidItems) item.managerRef = WeakReference(this)
    }

    val controller: AdController?
        get() = controllerRef.get()

    override fun getContext(): Context? = controller?.contextRef?.get()

    override fun logDebug(message: String, verbose: Boolean) {
        logMessage(message, null, verbose)
    }

    override fun logWarning(message: String) {
        Logger.w(buildLogMessage(message, null))
    }

    /**
     * True only when no flow runs and no winner load is pending. startRequest checks it so rounds
     * never overlap.
     */
    val canRequest: Boolean
        get() = task == null && !loadTimer.isActive

    /**
     * Prefixes the message with the controller's type name, or "Detached" once the controller is
     * gone, plus the network name when one is given.
     */
    private fun buildLogMessage(message: String, networkName: String?): String {
        val type = controller?.getTypeName() ?: "Detached"
        return if (networkName.isNullOrEmpty()) {
            "$type Bidding | $message"
        } else {
            "$type Bidding | [$networkName] $message"
        }
    }

    fun logMessage(message: String, networkName: String?, verbose: Boolean) {
        // Messages print only in debug mode, verbose ones at the verbose level.
        if (MediationManager.isDebugMode()) {
            val text = buildLogMessage(message, networkName)
            if (verbose) {
                Log.v("CAS", text)
                return
            }
            Log.d("CAS", text)
        }
    }

    fun logFailure(message: String, networkName: String) {
        Logger.w(buildLogMessage(message, networkName))
    }

    /**
     * Picks the highest-priced valid bid whose agent exists and is ready. On equal prices the
     * later unit wins because of <=. Without a network, a ready agent counts only if canAutoLoad
     * is true. Example: valid bids of 1.0 and 2.0, where the 2.0 agent isn't ready, yield the 1.0
     * unit.
     */
    fun findReadyUnit(): BiddingAgent? {
        val hasNetwork = TaskScheduler.isNetworkConnected()
        var winner: BiddingAgent? = null
        for (item in bidItems) {
            if (!item.hasValidBid()) continue
            if (winner == null || winner.getPrice() <= item.getPrice()) {
                val adapter = item.agent
                if (adapter != null && adapter.isReady()) {
                    // If connected, or Unit allowed to show without network: Then return as winner
                    if (hasNetwork || adapter.canAutoLoad()
                    ) {
                        winner = item
                    } else {
                        adapter.logInfo("Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return winner
    }

    /**
     * Uses the same price rule as findReadyUnit but ignores readiness and network, so it returns
     * the top bid even when its content isn't loaded.
     */
    fun findBestAvailableUnit(): BiddingAgent? {
        var winner: BiddingAgent? = null
        for (item in bidItems) {
            if (!item.hasValidBid()) continue
            if (winner == null || winner.getPrice() <= item.getPrice()) {
                winner = item
            }
        }
        return winner
    }

    /**
     * Returns null once the unit's agent was cleared by reset or releaseUnit.
     */
    fun findUnitByAgent(agent: BaseMediationAd): BiddingAgent? {
        for (item in bidItems) {
            if (item.agent == agent) return item
        }
        return null
    }

    /**
     * Clearing the agent means a later loadWinnerContent builds a fresh one through createAgent.
     */
    fun releaseUnit(unit: BiddingAgent) {
        // Release Mediation Agent
        val adapter = unit.agent
        if (adapter != null) {
            unit.setupAgent(adapter, this)
        }
        unit.resetAgent()
        unit.agent = null
    }

    @WorkerThread
    fun reset() {
        loadTimer.cancel()

        val task = task
        if (task != null) {
            // The old flow loses its reference to this manager. Setting task to null lets
            // canRequest pass again.
            task.managerRef.clear()
            this.task = null
        }

        for (item in bidItems) {
            val adapter = item.agent
            if (adapter != null) {
                // Each agent is disposed and unhooked from its listener and manager before the
                // unit forgets it.
                adapter.disposeSafely()
                adapter.setMediationListener(null)
                adapter.setManager(null)
                item.agent = null
            }
            item.resetAgent()
        }
    }

    fun removeUnit(unit: BiddingAgent) {
        // Does nothing once the controller is gone.
        controller?.registerAgent(unit)
    }

    @WorkerThread
    fun notifyLoss(receivedPrice: Double, networkName: String) {
        sendLossNotice(
            null,
            BidLossInfo(103, receivedPrice, networkName)
        )
    }

    @WorkerThread
    private fun sendLossNotice(exclude: BiddingAgent?, lossInfo: BidLossInfo) {
        val builder = StringBuilder("Send Loss notice, clearing price ")
            .append(lossInfo.clearingPrice).append(':')
        for (unit in bidItems) {
            // Each unit is notified in its own try block, so one throwing unit doesn't stop
            // notices to the rest. The collected names are logged at verbose level.
            try {
                if (unit != exclude && unit.hasValidBid()) {
                    builder.append(' ').append(unit.networkName)
                    unit.onAuctionLost(lossInfo)
                }
            } catch (t: Throwable) {
                logFailure("Send Loss notice failed: $t", unit.networkName)
            }
        }
        logDebug(builder.toString(), true)
    }

    @WorkerThread
    fun sendWinNotice(winner: BiddingAgent, receivedPrice: Double) {
        // The clearing price is the highest other unit price lying strictly between receivedPrice
        // and the winner's price. Example: with receivedPrice 1.0, other units at 1.5 and 3.0 and
        // a winner at 2.5, the clearing price is 1.5.
        var bestLoss = receivedPrice
        for (unit in bidItems) {
            if (unit != winner && bestLoss < unit.getPrice() && unit.getPrice() < winner.getPrice())
                bestLoss = unit.getPrice()
        }
        // If receivedPrice is 0 and no unit lies in between, bestLoss stays below the threshold
        // and becomes 80% of the winner's bid, for example 2.0 for a bid of 2.5.
        if (bestLoss < 0.0001) {
            // No any items to send loss notifies
            bestLoss = winner.getPrice() * 0.8 // Choose price below current bid price
        }
        logMessage("Send Win notice, clearing price: $bestLoss", winner.networkName, true)

        // Content loads whether the notice succeeds or fails, so a failed notice never blocks the
        // winner.
        winner.notifyWin(bestLoss, object : BidNoticeCallback {
            override fun onSuccess(response: JSONObject) {
                logMessage("Response Win notice", winner.networkName, true)
                loadWinnerContent(winner)
            }

            override fun onFailure(error: BidError) {
                logFailure("Failed Win notice: ${error.message} Code: ${error.code}", winner.networkName)
                error.json?.let { logMessage("Content: $it", winner.networkName, false) }
                loadWinnerContent(winner)
            }
        })
    }

    @WorkerThread
    private fun loadWinnerContent(unit: BiddingAgent) {
        val controller = controller
        if (controller == null) {
            logWarning("Load ad content called but manager detached")
            return
        }
        try {
            // Create Agent as "winner"
            val agent = unit.agent ?: unit.createAgent()
            unit.setupAgent(agent, this)
            // Attach self as listener callbacks
            agent.setMediationListener(this)

            // Status 2 only waits for the listener callbacks. A ready agent is reported at once
            // through onAgentLoaded. Otherwise the load is scheduled on loadTimer.
            if (agent.getStatus() == 2) {
                logMessage("Wait of Ad content loaded", unit.networkName, true)
            } else if (agent.isReady()) {
                // This unit was fully loaded before
                logMessage("Ready to present Ad content", unit.networkName, true)
                onAgentLoaded(agent)
            } else {
                logMessage("Begin load Ad content", unit.networkName, true)
                loadTimer.schedule(agent, 5L)
            }
        } catch (t: Throwable) {
            // Any thrown error is handled as a failed load. The unit's timer starts with 6 * 60 *
            // 1000 = 360000 ms and 3, the unit goes back to the controller, and the controller
            // requests again.
            logFailure("Load content failed: $t", unit.networkName)
            // Handle error as load failed
            loadTimer.cancel()
            unit.startTimer(6 * 60 * 1000L, 3)
            controller.registerAgent(unit)
            controller.performRequest()
        }
    }

    @WorkerThread
    fun startRequest(controller: AdController) {
        controllerRef = WeakReference(controller)
        if (canRequest) {
            logDebug("Begin request")
            // Falls back to the ServiceLocator context when the controller's context has been
            // collected.
            val context = controller.contextRef.get()
                ?: ServiceLocator.getContext()
            task = BiddingFlow(this, context)
            task?.run {
                TaskScheduler.post(this)
            }
        } else {
            // While a round or a load is busy, the controller still receives the best current bid
            // as its floor.
            findBestAvailableUnit()?.let {
                controller.applyFloor(it.getPrice(), false)
            }
        }
    }

    @WorkerThread
    fun onRequestTaskFinished(task: BiddingFlow) {
        // If the controller is gone, this returns before clearing task, so canRequest stays false
        // until reset.
        val controller = controller ?: return
        // Only the current flow can finish the round. A stale flow only logs a warning.
        if (task == this.task) {
            this.task = null
            controller.resolveWinner()
        } else {
            logWarning("Request Task mismatch")
        }
    }

    @WorkerThread
    fun onBidSuccess(unit: BiddingAgent) {
        removeUnit(unit)

        if (MediationManager.isDebugMode()) {
            val text =
                "Bid success: ${PriceFormatter.formatPrice(unit.getPrice())} [${unit.getElapsedMillis()} millis]"
            // The bid id is shown only when it differs from the network name.
            if (unit.getBidId() == unit.networkName) {
                logMessage(text, unit.networkName, false)
            } else {
                logMessage("$text from ${unit.getBidId()}", unit.networkName, false)
            }
        }

        val task = task
        // During a round the flow checks the bid. A bid that arrives with no flow running raises
        // the controller's floor to its price and resolves a winner right away.
        if (task != null) {
            task.checkBidActual(unit)
        } else {
            // No one task, call manager as best found
            controller?.run {
                applyFloor(unit.getPrice(), false)
                resolveWinner()
            }
        }
    }

    @WorkerThread
    fun onBidFailed(unit: BiddingAgent, bidError: BidError) {
        // Notify about Bid failed
        if (MediationManager.isDebugMode()) {
            logMessage(
                "Bid failed: ${bidError.message} Code:${bidError.code} [${unit.getElapsedMillis()} millis]",
                unit.networkName,
                true
            )
            bidError.json?.let {
                if (it.length() != 0) {
                    logMessage(it.toString(), unit.networkName, true)
                }
            }
        }

        removeUnit(unit)

        // A failed bid that arrives outside a round is only logged.
        val task = task
        if (task == null) {
            logWarning("Request task is null")
        } else {
            task.handleExpiredBid(unit)
        }
    }

    @WorkerThread
    override fun onAgentLoaded(agent: BaseMediationAd) {
        logMessage("Winner content loaded", agent.networkName, false)
        loadTimer.cancel()
        agent.setMediationListener(null) // Clear this as listener callbacks

        val controller = controller ?: return
        // Every other unit with a valid bid receives a loss notice with code 102 at the winner's
        // price. The winner itself is excluded.
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            sendLossNotice(unit, BidLossInfo(102, unit.getPrice(), unit.networkName))
        }

        controller.onLoadSuccess()
    }

    @WorkerThread
    override fun onAgentFailed(agent: BaseMediationAd) {
        logMessage("Winner content failed to load: ${agent.getStatusMessage()}", agent.networkName, false)

        loadTimer.cancel()
        agent.setMediationListener(null) // Clear this as listener callbacks

        val controller = controller ?: return
        val unit = findUnitByAgent(agent)
        if (unit != null) {
            // Status 4 reattaches the unit as the agent's listener and activates it. Any other
            // status puts the unit on a 360000 ms timer. In both cases the unit is registered back
            // with the controller.
            if (agent.getStatus() == 4) {
                agent.setMediationListener(unit)
                unit.activate()
            } else {
                unit.startTimer(6 * 60 * 1000L, 3)
            }
            controller.registerAgent(unit)
        }
        // Runs even when no unit matches the agent.
        controller.performRequest()
    }

    /**
     * Has no body. This manager reacts only to load success and failure.
     */
    override fun notifyController(agent: BaseMediationAd) {}
}
