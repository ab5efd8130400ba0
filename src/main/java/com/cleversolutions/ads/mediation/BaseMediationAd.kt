/*
 * Wraps one network's ad in a load, show and dispose state machine for the mediation layer. The
 * manager calls initAgent and then onRequest. Network callbacks report back through onAdLoaded or
 * onAdFailedToLoad, which hand off to the scheduler so that onRequestSuccess or onLoadFailed runs
 * and then notifies the manager and the agent listener. showAd makes a fullscreen wrapper the
 * content listener and runs onShow on the main thread; show, click, completion and close events go
 * to that listener. The loaded flag, error code and status message are the shared state that these
 * paths update, and all three references back to callers are weak.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.content.ContentBase
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.AgentListener
import com.cleversolutions.internal.mediation.MediationManager
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.NetworkConfig
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

/**
 * Starts with an empty NetworkConfig; initAgent later replaces it through setNetworkInfo.
 */
abstract class BaseMediationAd : MediationNetworkBase(NetworkConfig()), InitListener {

    /**
     * Held weakly, like the two references below, so this ad does not keep its content wrapper,
     * agent listener or manager alive. Every use goes through ?.get() and does nothing once the
     * target is collected.
     */
    private var contentListener: WeakReference<ContentBase>? = null

    private var mediationListener: WeakReference<AgentListener>? = null

    private var manager: WeakReference<MediationLogger>? = null

    private var adType = AdType.None

    /**
     * Stays -1 until initAgent receives a non-negative eCPM.
     */
    private var price = -1.0

    /**
     * Set by a successful load and by the show attempt. Cleared on failure, on dispose, just
     * before onShow, and on request when the status is non-zero; isReady requires it.
     */
    private var loaded = false

    /**
     * -1 means no error; onRequestSuccess resets it to -1 and onLoadFailed stores the failure
     * code.
     */
    private var errorCode = -1

    /**
     * Appears in every log prefix, e.g. order 2 on network Net gives "[Net_2]".
     */
    private var order = 0

    /**
     * Carries one action code to the scheduler. run handles every action except detach, which only
     * call handles, so callOnMainThread can return its Boolean result.
     */
    inner class ActionTask(private val action: Int, private val payload: Any? = null)
        : Runnable, Callable<Boolean> {

        @MainThread
        override fun call(): Boolean {
            // Returns false for any other action or a null payload, so the caller can tell that
            // nothing was detached.
            return if (action == ACTION_DETACH_VIEW && payload != null) {
                detachView(payload)
                true
            } else false
        }

        override fun run() {
            try {
                when (action) {
                    ACTION_AD_LOADED -> onRequestSuccess()
                    ACTION_SCHEDULED_RELEASE -> releaseAd()
                    // When the content listener is unset or collected, the failure is dropped and
                    // only a warning is logged.
                    ACTION_SHOW_ERROR -> contentListener?.get()?.onShowFailed(
                        this@BaseMediationAd, payload as String)
                        ?: logError("Show failed skipped because Content Listener is Null")
                    ACTION_TRY_SHOW -> {
                        try {
                            // Mark as loaded so that canShow() can pass
                            loaded = true
                            if (canShow()) {
                                // Cleared before onShow, so that isReady reports false during and
                                // after the show of this cached ad.
                                loaded = false
                                onShow()
                            } else onShowError("Invalid cache")
                        } catch (e: Throwable) {
                            // Exceptions from canShow or onShow are turned into show errors and go
                            // through onShowError.
                            onShowError(e.toString())
                        }
                    }
                    ACTION_ON_DISPOSED -> {
                        try {
                            onDisposed()
                        } catch (e: Throwable) {
                            // A failing onDisposed becomes a load failure with a 360-second retry
                            // delay; code 0 takes the timeoutSec branch, so 360f becomes 360000
                            // ms.
                            onAdFailedToLoad(e.toString(), 0, 360f)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any exception escaping an action is logged under the tag CAS, with ad type,
                // network and action code, instead of propagating out of run.
                val message = getAdType().name + "\t[" + networkName + " Action " + action + " exception"
                Log.e("CAS", "Catch " + message + ":" + e.javaClass.name, e)
            }
        }
    }

    fun getActivity(): Activity {
        val context = manager?.get()?.getContext()
        // Uses the manager's context only when it is an Activity; otherwise, or once the manager
        // is collected, it falls back to the shared context provider.
        return if (context is Activity) context else getContextService().getActivity()
    }

    fun getContext(): Context {
        val context = manager?.get()?.getContext()
        // Unlike getActivity, any non-null manager context is accepted here, Activity or not.
        return context ?: getContextService().getContext()
    }

    fun getCas(): AdsSettings {
        return CAS.settings
    }

    fun getContextService(): ContextProvider {
        return ServiceLocator.contextProvider
    }

    fun getErrorCode() = errorCode

    fun getOrder() = order

    fun setOrder(value: Int) {
        order = value
    }

    /**
     * Ad markup of the bid this ad was loaded for.
     */
    open val adm: String
        get() = ""

    open val auctionId: String?
        get() = null

    /**
     * The network's own id of the ad unit.
     */
    open fun getPlacementId(): String = ""

    open fun getDescription(): String? = null

    fun setErrorCode(code: Int){
        errorCode = code
    }

    final override fun getAdType() = adType

    internal fun getContentListener() = contentListener?.get()

    internal fun setContentListener(value: ContentBase?){
        contentListener = if (value == null) null else WeakReference(value)
    }

    fun getMediationListener() = mediationListener?.get()

    fun setMediationListener(value: AgentListener?){
        mediationListener = if (value == null) null else WeakReference(value)
    }

    fun getManager() = manager?.get()

    fun setManager(value: MediationLogger?){
        manager = if (value == null) null else WeakReference(value)
    }

    // state changer

    /**
     * Indication of the impression and load readiness for show.
     */
    @AnyThread
    open fun isReady() = loaded && getStatus() == 0

    /**
     * Apply additional conditions to determine if an advertisement can be shown.
     * @return `true` if available to show;
     * `false` if shows can be prohibited.
     */
    @MainThread
    open fun canShow() = isReady()

    open fun canAutoLoad() = true

    @WorkerThread
    fun initAgent(type: AdType, manager: MediationLogger, eCPM: Double,
              netInfo: AdData) {
        // Clears any status message left over from a previous round.
        setStatusMessage("")
        adType = type
        setManager(manager)
        setNetworkInfo(netInfo)
        // Any eCPM above -0.1 is taken, so 0.0 and small negatives such as -0.05 replace the
        // price, while -1.0 leaves it unchanged.
        if (eCPM > -0.1) price = eCPM
    }

    @WorkerThread
    final override fun onRequestSuccess() {
        logInfo("Loaded [${getElapsedMillis()} millis]")
        loaded = true
        setStatusMessage("")
        errorCode = -1
        super.onRequestSuccess()
        // isReady also checks the status and, for view ads, the view. If that check fails, the
        // load is reported as failed with code 1001 and disposed, and no success is announced.
        if (!isReady()) {
            onLoadFailed("Loaded but not cached", 1001, -1f, 3, true)
            return
        }
        manager?.get()?.notifyController(this)
        mediationListener?.get()?.onAgentLoaded(this)
    }

    open fun onAdLoaded() {
        // Hands the success to the scheduler as ACTION_AD_LOADED instead of calling
        // onRequestSuccess, which is marked as worker-thread code.
        TaskScheduler.post(ActionTask(ACTION_AD_LOADED))
    }

    open fun onAdFailedToLoad(errorMsg: String?, code: Int, timeoutSec: Float = -1f) {
        val runnable = Runnable { onLoadFailed(errorMsg, code, timeoutSec, 3, true) }
        // A timeoutSec of exactly 0 goes through TaskScheduler.execute instead of post; either way
        // onLoadFailed runs with 3 repeats and disposal.
        if (timeoutSec == 0f) TaskScheduler.execute(runnable)
        else TaskScheduler.post(runnable)
    }

    /**
     * Called when failed to receive the ads.
     * @param code - Error code status
     * @param timeoutSec - Retry delay in seconds, not used for codes 2, 6 and 1004
     * @param repeatCount - Retry count
     * @param dispose - `true` that the current ad will be disposed.
     */
    @WorkerThread
    fun onLoadFailed(errorMsg: String?, code: Int, timeoutSec: Float, repeatCount: Int, dispose: Boolean) {
        log("Failed to load: $errorMsg [${getElapsedMillis()} millis]", true)
        loaded = false
        setStatusMessage(errorMsg ?: "")
        errorCode = code
        // Codes 2, 6 and 1004 ignore timeoutSec: code 2 gives 10000 ms, and codes 6 and 1004 give
        // 360000 ms. Other codes truncate before scaling, e.g. 2.5f becomes 2000 ms.
        val failTimeout = when(code) {
            2 -> 10000L // 10 sec
            6, 1004 -> 360000L // 6 min
            else -> timeoutSec.toLong() * 1000L
        }
        startTimer(failTimeout, 3)
        manager?.get()?.notifyController(this)
        val listener = contentListener?.get()
        // Fullscreen ads, and view ads with no content listener, are disposed when asked. If a
        // fullscreen ad has a content listener, the failure is reported as a show failure and the
        // agent listener is not told. A view ad with a listener skips disposal and goes straight
        // to onAgentFailed.
        if (this !is ViewMediationAd || listener == null) {
            if (dispose) disposeSafely()
            if (listener != null) {
                listener.onShowFailed(this, errorMsg ?: "Failed load")
                return
            }
        }
        mediationListener?.get()?.onAgentFailed(this)
    }

    open fun onAdShown() {
        contentListener?.get()?.onAdShown(this)
    }

    fun onAdCompleted() {
        contentListener?.get()?.onAdCompleted(this)
    }

    fun onAdClicked() {
        contentListener?.get()?.onAdClicked(this)
    }

    @WorkerThread
    internal fun showAd(wrapper: FullscreenContent) {
        log("Try show", true)
        // Cleared at once so that isReady is false while the show is pending; ACTION_TRY_SHOW sets
        // it again only for its canShow check.
        loaded = false
        setContentListener(wrapper)
        TaskScheduler.runOnMainThread(ActionTask(ACTION_TRY_SHOW))
    }

    open fun onShowError(error: String) {
        TaskScheduler.post(ActionTask(ACTION_SHOW_ERROR, error))
    }

    /**
     * Releases the ad after a 200 ms delay
     */
    open fun scheduleRelease() {
        // After the delay, releaseAd disposes the ad, notifies the manager, then tells the content
        // listener that the ad closed.
        TaskScheduler.postDelayed(200L, ActionTask(ACTION_SCHEDULED_RELEASE))
    }

    @WorkerThread
    fun disposeSafely() {
        try {
            dispose()
        } catch (e: Throwable) {
            logError("Dispose error: $e")
        }
    }

    /**
     * Runs [onDisposed] on the main thread
     */
    protected fun postDisposed() {
        TaskScheduler.runOnMainThread(ActionTask(ACTION_ON_DISPOSED))
    }

    @WorkerThread
    private fun releaseAd() {
        disposeSafely()
        manager?.get()?.notifyController(this)
        contentListener?.get()?.onAdClosed(this)
    }

    @AnyThread
    protected fun destroyTarget(target: Any?) {
        if (target != null) {
            try {
                // Runs detachView on the main thread through ActionTask.call; a null target never
                // reaches this point, and any exception from the scheduler is logged rather than
                // thrown.
                TaskScheduler.callOnMainThread(15L, ActionTask(ACTION_DETACH_VIEW, target))
            } catch (e: Throwable) {
                logError(e.toString())
            }
        }
    }

    // Component life cycle

    @WorkerThread
    protected abstract fun onReset()

    @MainThread
    protected abstract fun onShow()

    @MainThread
    protected open fun detachView(target: Any) {
    }

    @MainThread
    protected open fun onDisposed() {
    }

    /**
     * Only a testMode value equal to true counts; every other value reads as false.
     */
    fun isDemoAdMode() = MediationManager.testMode == true

    @WorkerThread
    override fun onNetworkInitResult(network: MediationNetwork) {
        TODO()
    }

    @WorkerThread
    override fun onRequest() {
        // After the base request handling, subclasses reset their state through onReset; a
        // non-zero status afterwards marks the ad as not loaded.
        super.onRequest()
        onReset()
        if (getStatus() != 0) loaded = false
    }

    @WorkerThread
    open fun dispose() {
        loaded = false
        log("Disposed", true)
    }

    /**
     * A timeout leaves loaded untouched and reports failure to the manager and the agent listener
     * without going through onLoadFailed and its retry timer.
     */
    final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)
        manager?.get()?.notifyController(this)
        mediationListener?.get()?.onAgentFailed(this)
    }

    final override fun getPrice() = price

    // Logger

    fun logInfo(message: String) {
        log(message, false)
    }

    fun log(message: String, isError: Boolean) {
        // Goes to the manager's debug log with the isError flag; nothing is logged once the
        // manager is unset or collected.
        manager?.get()?.logDebug("[${networkName}_$order] $message", isError)
    }

    fun logError(message: String) {
        // Goes to the manager's warning log with the same prefix as log.
        manager?.get()?.logWarning("[${networkName}_$order] $message")
    }

    companion object {
        /**
         * Action codes only need to be distinct; run and call switch on them.
         */
        private const val ACTION_AD_LOADED = 0
        private const val ACTION_SCHEDULED_RELEASE = 4
        private const val ACTION_TRY_SHOW = 13
        private const val ACTION_SHOW_ERROR = 12
        private const val ACTION_ON_DISPOSED = 11
        private const val ACTION_DETACH_VIEW = 22
    }
}
