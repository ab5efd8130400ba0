package com.cleversolutions.internal.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.InitListener
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.ErrorAgent
import java.lang.ref.WeakReference

internal class Waterfall(
    private val adType: AdType,
    private val netData: List<NetworkConfig>,
    private var priority: Int,
    weakController: WeakReference<AdController>
) : Runnable, InitListener, MediationLogger, AgentListener {

    private var controller: WeakReference<AdController> = weakController
    private val agents: Array<BaseMediationAd?> = arrayOfNulls(netData.size)
    private val processing = LinkedHashMap<String, BaseMediationAd>()
    /**
     * Starts equal to agents.size, so a new waterfall counts as finished until attachController
     * resets it to 0.
     */
    private var index = agents.size
    private val scheduler = ScheduledUnitTask()

    @WorkerThread
    fun destroy() {
        scheduler.cancel()
        // Dispose all agents and unlink them from this waterfall
        for (i in agents.indices) {
            val agent = agents[i] ?: continue
            agent.disposeSafely()
            // Disconnect link to manager and listener from agent
            agent.setMediationListener(null)
            agent.setManager(null)
            agents[i] = null
        }
        // Marks the pass finished so a pending run() or late callback does not walk the emptied
        // agents.
        skipToEnd()
    }

    /**
     * Scans in waterfall order and returns the first price strictly below the given one. Agents
     * with status 3 are ignored, and slots with no agent fall back to the configured eCPM.
     */
    fun findPriceBelow(price: Double): Double {
        for ((index, ad) in agents.withIndex()) {
            if (ad != null) {
                if (ad.getStatus() != 3 && ad.getPrice() < price)
                    return ad.getPrice()
            } else if (index < netData.size) {
                // Agent not initialized for this network for now, so use eCPM if available.
                val netPrice = getNetEcpm(netData[index])
                if (netPrice > 0.0 && netPrice < price) return netPrice
            }
        }
        // Negative result when nothing is priced below the argument.
        return -5.0
    }

    @WorkerThread
    private fun getNetEcpm(net: NetworkConfig): Double {
        val manager = getController()?.manager ?: return -1.0
        val config = manager.config
        val ecpm = when (getAdType()) {
            AdType.Banner -> config.bEcpm
            AdType.Interstitial -> config.iEcpm
            AdType.Rewarded -> config.rEcpm
            else -> return -1.0
        }

        if (ecpm.isEmpty()) return -1.0

        // The network's position in config.providers selects its eCPM. For example, with providers
        // [A, B, C] and ecpm [2.0, 1.5], C gets -1.0.
        val index = config.providers.indexOf(net)
        return if (index > -1 && index < ecpm.size) ecpm[index].toDouble() else -1.0
    }

    @WorkerThread
    override fun run() {
        val controller = getController() ?: return
        // Returning here leaves index unchanged, so a later run() resumes at the same network.
        if (!TaskScheduler.tryAcquire(this)) {
            logDebug("Request was postponed.", true)
            return
        }

        // index survives between calls. After a pause, run() continues from the agent that paused
        // the pass instead of restarting.
        while (index < agents.size) {
            val data = netData[index]
            // Levels below priority are left for later passes, because advance() lowers priority
            // and restarts from the first element.
            if (data.level < priority) {
                // Skip not needed priority level
                index++
                continue
            } else {
                var agent = agents[index]
                if (agent == null) {
                    val network: MediationNetwork? = MediationManager.getNetwork(data.net)
                    if (network != null) {
                        // Network adapter exist, so initialize agent
                        when (network.state) {
                            0 -> {
                                // Do agent init
                                agent = createAgent(index, network, data)
                            }
                            // Returning keeps index on this network. onNetworkInitResult calls run()
                            // again, which then reaches state 0 and creates the agent.
                            1 -> {
                                // Subscribe and wait for complete init
                                network.subscribeOnInit(this)
                                network.initialize()
                                return
                            }
                            2 -> {
                                // Initialization in progress, just subscribe for the callback
                                network.subscribeOnInit(this)
                                return
                            }
                        }
                    } else {
                        // Network Adapter not found - skip
                        val errorAgent = ErrorAgent(index, 5,
                            "Adapter not found")
                        // The stored ErrorAgent stops later passes from looking up the adapter
                        // again. The local agent stays null, so the loop moves to the next index.
                        errorAgent.initAgent(adType, this, -1.0, data)
                        agents[index] = errorAgent
                        notifyController(errorAgent)
                    }
                }
                if (agent != null && agent !is ErrorAgent) {
                    val controllerFloor = controller.requestFloor
                    if (controllerFloor > 0 && agent.getPrice() < controllerFloor) {
                        // Skip because agent price out of the requested floor
                        logDebug("Skipped with floor $controllerFloor", false)
                        // The rest of the pass is abandoned, not only this agent.
                        skipToEnd()
                        break
                    } else if(startRequest(agent)) {
                        return
                    }
                }
                // Next agent or network if current unable to perform request
                index++
            }
        }

        // No found ready agent in current waterfall, so advance
        advance(controller)
    }

    @WorkerThread
    private fun createAgent(i: Int, network: MediationNetwork, net: NetworkConfig): BaseMediationAd? {
        var agent: BaseMediationAd? = null
        try {
            // Create agent by network
            agent = when (adType) {
                AdType.Banner -> {
                    initBannerAgent(network, net)
                }
                AdType.Interstitial -> {
                    network.initInterstitial(net)
                }
                AdType.Rewarded -> {
                    network.initRewarded(net)
                }
                else -> throw NotImplementedError()
            }
            agent.setOrder(i)
            agent.setMediationListener(this)
            agent.log("Agent created", true)
        } catch (e: ActivityNotFoundException) {
            // agents[i] is left null, so a later pass tries to create this agent again.
            logDebug("${net.net} Init Agent delayed: $e", false)
        } catch (throwable: Throwable) {
            // Invalid configuration
            logWarning("${net.net} Invalid configuration: ${throwable.localizedMessage}")
            // A stored ErrorAgent with status 6 is not recreated by later passes. Only
            // recreateAgent replaces it.
            agent = ErrorAgent(i, 6, throwable.localizedMessage ?: "")
            agent.setStatus(6)
        }
        agents[i] = agent
        agent?.let {
            it.initAgent(adType, this, getNetEcpm(net), net)
            notifyController(it)
        }
        return agent
    }

    @WorkerThread
    private fun initBannerAgent(network: MediationNetwork, net: NetworkConfig): ViewMediationAd {
        // If the controller is missing or is not a BannerController, this throws. createAgent
        // catches it and stores an ErrorAgent.
        val controller = getController() as BannerController

        // Init banner with current controller size
        val ad = try {
            // First try init with controller size
            network.initBanner(net, controller.getSize())
        } catch (throwable: Throwable) {
            // Fallback to init without size
            try {
                // If the sizeless variant is also not implemented, the first error is rethrown.
                // Any other failure of the fallback propagates as it is.
                network.initBanner(net)
            } catch (notImplemented: NotImplementedError) {
                // Initial throwable for better debug log
                throw throwable
            }
        }
        // Bind current controller normal size
        ad.setSize(controller.getSize())
        return ad
    }

    @WorkerThread
    override fun onNetworkInitResult(network: MediationNetwork) {
        // Continue the waterfall
        run()
    }

    @WorkerThread
    override fun onAgentLoaded(agent: BaseMediationAd) {
        // Cancel timeout task if agent owner of scheduler
        removeProcessing(agent)
        // Another agent's load must not cancel the timeout of the request that is currently
        // running.
        if (scheduler.isOwnedBy(agent))
            scheduler.cancel()

        val controller = getController() ?: return

        controller.applyFloor(agent.getPrice(), true)

        // Continue fulfillments if other agents exist
        if (index < agents.size && index >= agent.getOrder()) {
            skipToEnd()
            advance(controller)
        } else {
            controller.onLoadSuccess()
        }
    }

    @WorkerThread
    override fun onAgentFailed(agent: BaseMediationAd) {
        removeProcessing(agent)
        // Only the agent owning the timeout resumes the waterfall. Failures of other
        // agents just free their network key.
        if (scheduler.isOwnedBy(agent)) {
            scheduler.cancel()
            run()
        }
    }

    @WorkerThread
    private fun removeProcessing(agent: BaseMediationAd) {
        if (processing.isNotEmpty()) {
            val key = netData[agent.getOrder()].net
            // The key is removed only when it maps to this agent, so another agent of the same
            // network keeps its lock.
            if (processing[key] == agent)
                processing.remove(key)
        }
    }

    @WorkerThread
    private fun startRequest(agent: BaseMediationAd): Boolean {
        // Status 2 keeps the pause without issuing a second request.
        if (agent.getStatus() == 2)
            return true
        if (!agent.isActive())
            return false
        try {
            when {
                agent.getContentListener() != null -> {
                    // Agent still visible
                    agent.setStatusMessage("Agent still visible")
                    notifyController(agent)
                    return false
                }
                agent.isReady() -> {
                    agent.onAdLoaded()
                    // Return true because waterfall need take a pause
                    return true
                }
                else -> {
                    // Only one request per network at the same time
                    val key = netData[agent.getOrder()].net
                    val inList = processing[key]
                    // Only one agent per network name may request at a time. The others are
                    // skipped for this pass.
                    if (inList != null && inList != agent) {
                        agent.setStatusMessage("Another is already processed")
                        notifyController(agent)
                        return false
                    }

                    agent.setStatusMessage("")
                    agent.log("Begin request", true)

                    // Put element to list by key
                    processing[key] = agent

                    // Start timeout task for agent
                    scheduler.schedule(agent, 5L)

                    notifyController(agent)
                    // Return true because waterfall need take a pause
                    // Waterfall will be advanced by onAgentLoaded or onAgentFailed
                    return true
                }
            }
        } catch (throwable: Throwable) {
            // Catch any issues with request ad
            val logMessage = "${adType.name}\t[${agent.networkName}] request error: "
            Log.e("CAS", "Catch $logMessage:${throwable.javaClass.name}", throwable)
            agent.setStatusMessage(throwable.toString())
            // The agent is cooled down and disposed, so the pass moves on without retrying it.
            agent.startTimer(120000L, 3)
            agent.disposeSafely()
            removeProcessing(agent)
            notifyController(agent)
            return false
        }
    }

    fun attachController(ad: AdController) {
        controller = WeakReference(ad)
        // A running waterfall keeps its position, and only the ready agent's price is pushed as a
        // floor. A finished one restarts from the first element.
        if (!isFinished()) {
            val readyAgent = getReadyAgent()
            if (readyAgent != null) {
                // Apply price of the ready agent to controller
                ad.applyFloor(readyAgent.getPrice(), false)
            }
        } else {
            index = 0 // Force to first element
            logDebug("Begin request with priority $priority", false)
        }
        TaskScheduler.register(this)
    }

    fun recreateAgent(agent: BaseMediationAd) {
        val i = agent.getOrder()
        if (i > -1 && i < netData.size) {
            val net = netData[i]
            val network = MediationManager.getNetwork(net.net)
            if (network != null) {
                createAgent(i, network, net)
            } else {
                logWarning("Try Free agent but Network Adapter not found.")
            }
        } else {
            logWarning("Try Free agent with invalid index: $i")
        }
    }

    private fun skipToEnd() {
        index = agents.size
    }

    @WorkerThread
    private fun advance(controller: AdController) {
        logWaterfall()
        // Each lower priority gives a new pass that reuses the agents already created.
        if (hasPriority()) {
            // Decrease priority to take networks with lower level
            priority--

            // Trying show the ready Agent
            if (getReadyAgent() != null)
                controller.onLoadSuccess()

            attachController(controller)
        } else {
            // Once priority reaches 0, the controller picks the result.
            controller.resolveWinner()
        }
    }

    @WorkerThread
    override fun notifyController(agent: BaseMediationAd) {
        val controller = getController() ?: return
        // Register new agent status
        controller.registerAgent(agent)
        // Statuses 7 and 8 make the controller perform a request right away.
        if (agent.getStatus() == 7 || agent.getStatus() == 8) {
            controller.performRequest()
        }
    }

    fun getAgents(): Array<BaseMediationAd?> = agents

    fun getNetData(): List<NetworkConfig> = netData

    fun getController(): AdController? = controller.get()

    fun getAdType(): AdType = adType

    fun isFinished(): Boolean = index >= agents.size

    fun hasPriority(): Boolean = priority > 0

    fun getReadyAgent(): BaseMediationAd? {
        val hasNetwork = TaskScheduler.isNetworkConnected()
        // Return first ready agent
        for (agent in agents) {
            if (agent == null || !agent.isReady()) continue
            // When offline, only agents that can auto-load are returned.
            if (!hasNetwork && !agent.canAutoLoad()) {
                agent.logInfo("Ready but show are not allowed without network connection")
                continue
            }
            return agent
        }
        return null
    }

    private fun formatLog(message: String): String {
        val type = getController()?.getTypeName() ?: "Detached"
        return "$type Waterfall | $message"
    }

    private fun logWaterfall() {
        if (!MediationManager.isDebugMode()) return
        val controller = getController() ?: return
        val agents = getAgents()
        if (agents.isEmpty()) return
        val log = StringBuilder("${controller.getTypeName()} Waterfall:")
        for (agent in agents) {
            if (agent == null) {
                log.append(".")
                continue
            }
            val status = when (agent.getStatus()) {
                0 -> if (agent.isReady()) '+' else '*'
                1, 6 -> '_'
                2 -> '~'
                3 -> '-'
                4 -> 'T'
                7, 8 -> '>'
                else -> '?'
            }
            log.append(status)
        }
        Log.v("CAS", log.toString())
    }

    override fun logDebug(message: String, verbose: Boolean) {
        if (MediationManager.isDebugMode()) {
            val formated = formatLog(message)
            if (verbose) {
                Log.v("CAS", formated)
                return
            }
            Log.d("CAS", formated)
        }
    }

    override fun logWarning(message: String) {
        // Warnings are logged whether or not debug mode is on.
        Log.w("CAS", formatLog(message)) // Non debug warning for developers
    }

    override fun getContext(): Context? = getController()?.contextRef?.get()
}
