package com.cleversolutions.ads.bidding

import android.content.Context
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetworkBase
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.cleversolutions.internal.RequestTask
import com.cleversolutions.internal.bidding.BiddingHelper
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.BannerController
import com.cleversolutions.internal.mediation.MediationManager
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.lang.ref.WeakReference

abstract class BiddingAgent(
    val adTypeCode: Int,
    data: AdData
) : MediationNetworkBase(data), AgentListener, BidNoticeCallback, RequestTask.Callback {
    companion object {
        /**
         * Returns the bidding price associated with the given network type and ad format.
         *
         * @param net Specifies the network type.
         * @param type Specifies the ad format type.
         * @return The bidding price for the specified network and ad format.
         * @see BiddingHelper.getEcpm
         */
        @WorkerThread
        fun getNetworkRate(net: String, type: Int) = BiddingHelper.getEcpm(net, type)

        /**
         * Codes 1 to 10 have fixed texts; anything else, including 0, is "Unknown Error".
         */
        fun getErrorText(code: Int): String {
            return when (code) {
                1 -> "Technical Error"
                2 -> "Invalid Request"
                3 -> "Known Web Spider"
                4 -> "Suspected Non-Human Traffic"
                5 -> "Cloud, Data center, or Proxy IP"
                6 -> "Unsupported Device"
                7 -> "Blocked Publisher or Site"
                8 -> "Unmatched User"
                9 -> "Daily Reader Cap Met"
                10 -> "Daily Domain Cap Met"
                else -> "Unknown Error"
            }
        }
    }

    /**
     * The Ad Server’s bid response.
     */
    var bid: BidResponse? = null

    var agent: BaseMediationAd? = null

    /**
     * Last received bid price
     */
    var lastPrice = 0.0
        private set

    /**
     * Starting at 0 makes any bid count as expired until startExpiryTimer has run.
     */
    private var expiresAt = 0L

    var requestToken: String = ""

    /**
     * Reference to the BiddingManager instance associated with this bidding agent
     */
    internal var managerRef: WeakReference<BiddingManager>? = null

    init {
        // Every bidding agent starts at price accuracy 1, and setupAgent copies this onto each
        // agent it creates.
        setPriceAccuracy(1)
    }

    override fun getPrice(): Double {
        return bid?.price ?: 0.0
    }

    override fun getAdType(): AdType {
        // Type ids are the single bits 1, 2, 4 and 8. Any other value, including a combination,
        // maps to None.
        return when (adTypeCode) {
            1 -> AdType.Banner
            2 -> AdType.Interstitial
            4 -> AdType.Rewarded
            8 -> AdType.Native
            else -> AdType.None
        }
    }

    /**
     * Creates a new instance of the mediation agent.
     * @return The created agent instance.
     */
    @WorkerThread
    abstract fun createAgent(): BaseMediationAd

    /**
     * Checks whether the given mediation network is supported.
     *
     * @param mediation ID Mediation network
     * @param data Unit data, it can be used to choose a instance creator.
     * @return True if supported or false if not available.
     */
    open fun isMediationSupported(mediation: String, data: AdData): Boolean {
        return false
    }

    @WorkerThread
    open fun requestBid(request: BidRequest) {
        // Test type 1 is sent only when testMode is exactly true; false or null send 0.
        startBidRequest(
            request.context,
            if (MediationManager.testMode == true) 1 else 0,
            request.config,
            request.floor
        )
    }

    open fun hasValidBid(): Boolean {
        // A stored bid counts as valid only while the status is 0.
        return bid != null && getStatus() == 0
    }

    /**
     * Implement start bid request based on
     * [testType]: 0 - false, 1 - true is Test,
     * [adSettings] to customize context and [floor] price.
     */
    @WorkerThread
    open fun startBidRequest(context: Context, testType: Int, adSettings: AdsSettings, floor: String) {
        startRequest(context, testType, adSettings)
    }

    open fun startRequest(context: Context, testType: Int, adSettings: AdsSettings) {
    }

    open fun getBidId(): String {
        return networkName
    }

    /**
     * Returns the ad markup of the current bid.
     */
    open fun getAdm(): String? {
        return bid?.adm
    }

    /**
     * Resets the current bid and the request token.
     */
    open fun resetAgent() {
        bid = null
        requestToken = ""
    }

    /**
     * Notifies the server about losing the bid with the specified reason and price.
     * Does nothing until the bid has expired.
     * @param code The reason for the loss.
     * @param price The final clearing price of the auction.
     */
    @WorkerThread
    open fun notifyLoss(code: Int, price: Double) {
        // Before expiry, a loss keeps the bid and the loaded agent. After expiry, the agent is
        // released, a loss notice goes out if the bid has lurl, and the bid and token are cleared.
        if (!isBidExpired) return
        agent?.apply {
            logInfo("Ad has Expired")
            disposeSafely()
            agent = null
        }
        bid?.apply {
            buildLurlUrl(code, price)?.let { sendRequest(it, null) }
        }
        resetAgent()
    }

    /**
     * Notifies the server about winning the bid.
     *
     * @param price The price of the bid.
     * @param listener The callback interface for handling success or failure.
     */
    @WorkerThread
    open fun notifyWin(price: Double, listener: BidNoticeCallback) {
        val bid = bid
        if (bid == null) {
            listener.onFailure(BidError("Bid is null"))
            return
        }
        // With no nurl, or with the one notice already used, the win still succeeds with an empty
        // JSON object.
        bid.buildNurlUrl(price)?.let {
            sendRequest(it, listener)
        } ?: listener.onSuccess(JSONObject())
    }

    /**
     * Confirms the loss of the bid.
     *
     * @param notice The information about the loss, provided by [BidLossInfo].
     */
    @WorkerThread
    open fun onAuctionLost(notice: BidLossInfo) {
        notifyLoss(notice.reason, notice.clearingPrice)
    }

    override fun onAgentLoaded(agent: BaseMediationAd) {
        // The listener is removed first so each agent reports only once. Results from an agent
        // that is no longer current are ignored.
        agent.setMediationListener(null)
        if (this.agent == agent) {
            onRequestSuccess()
        }
    }

    override fun onAgentFailed(agent: BaseMediationAd) {
        agent.setMediationListener(null)
        if (this.agent == agent) {
            // Only banner agents (type 1) are released on failure.
            if (adTypeCode == 1) {
                agent.disposeSafely()
            }
            failRequest(BidError(agent.getErrorCode(), agent.getStatusMessage(), null), -1L)
        }
    }

    internal fun setupAgent(agent: BaseMediationAd, manager: BiddingManager) {
        agent.initAgent(manager.adType, manager, getPrice(), getNetworkInfo())
        agent.setPriceAccuracy(getPriceAccuracy())
        val controller = manager.controller
        if (agent is ViewMediationAd && controller is BannerController) {
            agent.setSize(controller.getSize())
        }
        this.agent = agent
    }

    protected fun attachToManager(agent: BaseMediationAd) {
        // This requires managerRef to be set and its manager still alive; otherwise it throws.
        setupAgent(agent, managerRef?.get()!!)
    }

    protected fun bindAgent(agent: BaseMediationAd) {
        agent.setMediationListener(this)
    }

    @WorkerThread
    override fun onRequestTimeout() {
        super.onRequestTimeout()
        managerRef?.get()?.onBidFailed(this, BidError(408, "Timeout", null))
    }

    @WorkerThread
    override fun startTimer(timeout: Long, state: Int) {
        // The price, bid and token are cleared here, so a restarted request never reuses an old
        // bid.
        lastPrice = 0.0
        resetAgent()
        super.startTimer(timeout, state)
    }

    @WorkerThread
    protected fun sendRequest(host: String, callback: BidNoticeCallback?) {
        // Notices are plain GET requests. With a null callback, as for loss notices, the outcome
        // is not reported.
        RequestTask(Request.Builder().url(host), callback, null).execute()
    }

    @WorkerThread
    protected fun sendPost(host: String, postBody: String) {
        val builder = Request.Builder()
            .url(host)
            .post(RequestBody.create(null, postBody))
        // The response comes back to this agent through onResponse.
        RequestTask(builder, null, this).execute()
    }

    protected fun onBidResponse(response: JSONObject) {
        // An empty JSON object clears the bid instead of being parsed.
        bid = if (response.length() > 0) {
            BiddingHelper.parseBidResponse(response, requestToken)
        } else null
    }

    @WorkerThread
    override fun onSuccess(response: JSONObject) {
        onBidResponse(response)
        onRequestSuccess()
    }

    @WorkerThread
    override fun onFailure(error: BidError) {
        failRequest(error, -1L)
    }

    override fun onResponse(response: RequestTask) {
        val json = response.json
        when {
            // Status codes are checked before the error and the body. So 204 becomes code 3 "No
            // bid" and 400 becomes code 0, even when a body is present.
            response.responseCode == 204 -> {
                onFailure(BidError(3, "No bid", json))
            }
            response.responseCode == 400 -> {
                onFailure(BidError(0, "Invalid Bid request", json))
            }
            response.error != null -> {
                onFailure(BidError(0, response.error.toString(), json))
            }
            json == null -> {
                onFailure(BidError("Response is empty"))
            }
            else -> {
                onSuccess(json)
            }
        }
    }

    @WorkerThread
    override fun onRequestSuccess() {
        super.onRequestSuccess()
        lastPrice = getPrice()
        // Four decimals are shown, e.g. a price of 1.5 shows as "Last: 1.5000".
        setStatusMessage(String.format("Last: %.4f", lastPrice))
        managerRef?.get()?.onBidSuccess(this)
    }

    /**
     * Reports the failed request and restarts the timer with a delay chosen by the error code.
     */
    @WorkerThread
    protected fun failRequest(error: BidError, delaySeconds: Long) {
        // The status is written before startTimer runs, because startTimer resets lastPrice to 0.
        setStatusMessage("${String.format("Last: %.4f", lastPrice)} Error: ${error.message}")
        managerRef?.get()?.onBidFailed(this, error)
        val timeout = when (error.code) {
            // With delaySeconds -1, as both callers here pass, codes other than 2, 6 and 1004 give
            // a timeout of -1000 ms. Code 2 waits 10 s, and codes 6 and 1004 wait 6 minutes.
            2 -> 10000L
            6, 1004 -> 360000L
            else -> delaySeconds * 1000L
        }
        startTimer(timeout, 3)
    }

    @WorkerThread
    protected fun onRequestFailed(message: String) {
        failRequest(BidError(0, message, null), -1L)
    }

    /**
     * Keeps the bid valid for the next five minutes.
     */
    protected fun startExpiryTimer() {
        expiresAt = System.currentTimeMillis() + 300000L
    }

    /**
     * Determines if the bid has expired.
     */
    protected val isBidExpired: Boolean
        get() = expiresAt < System.currentTimeMillis()
}
