/*
 * Base for a single ad network adapter: it tracks an integer initialization state, validates and
 * starts the SDK through initMain, and reports the outcome to weakly held InitListener objects.
 * Callers register with subscribeOnInit and then call initialize, which acts only from state 1.
 * initMain is expected to finish through onInitialized or onInitializeDelayed, which post a task
 * that sets state 0 or 3; otherwise a 15 s check cancels it with state 4. Networks can be held
 * back through MediationManager.blockedNetList and resumed by unlockInitializeNetwork. Subclasses
 * override the format factories, and the infrastructure getters read from shared singletons.
 */
package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.PrivacySettingsService
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.mediation.DefaultNetwork
import com.cleversolutions.internal.mediation.MediationManager

import java.lang.ref.WeakReference

import kotlin.reflect.KClass

import org.json.JSONException
import org.json.JSONObject

/**
 * net is the prefix in every log line, and it is the name matched against blockedNetList.
 */
abstract class MediationNetwork(val net: String) {

    var appID = ""

    // 0 - Ready, 1 - none, 2 - in process, 3 - failed, 4 - timeout, 5 - validation or initialization error
    internal var state = 1
    internal val adTypeECPM: FloatArray = floatArrayOf(0F, 0F, 0F)
    /**
     * Stays null until the first subscriber arrives. It is cleared after success or a validation
     * or initialization exception, but kept after a reported failure or a timeout, so that a later
     * result reaches the same listeners.
     */
    private var initListeners: MutableSet<WeakReference<InitListener>>? = null
    internal var errorMessage: String? = null

    @WorkerThread
    open fun getNetworkClass(): KClass<out Any> {
        return DefaultNetwork::class
    }

    @WorkerThread
    open fun isEarlyInit(): Boolean = false

    @WorkerThread
    @Throws(JSONException::class)
    open fun prepareSettings(info: AdData) {}

    /**
     * Picks the bidding field from adType and the banner height. Examples: height 250 with
     * mrecAllowed gives banner_rtbMREC; height 90 without MREC but with leaderAllowed gives
     * banner_rtbLEAD; height 60 gives banner_rtb; height 40, a null size or any other adType gives
     * null.
     */
    fun getRemoteField(adType: Int, size: AdSize?, mrecAllowed: Boolean, leaderAllowed: Boolean): String? {
        when (adType) {
            1 -> {
                val height = size?.height ?: return null
                return if (mrecAllowed && height > 249) "banner_rtbMREC"
                else if (leaderAllowed && height > 89) "banner_rtbLEAD"
                else if (height > 49) "banner_rtb"
                else null
            }
            2 -> return "inter_rtb"
            4 -> return "reward_rtb"
        }
        return null
    }

    /**
     * The ID under [key] in the unit settings, for an agent of the network.
     */
    @Throws(MissingIdException::class, JSONException::class)
    protected fun getRequiredId(info: AdData, key: String): String {
        // optString returns an empty string for a missing key, so a missing key and an empty value
        // both throw.
        val id = info.parseSettings().optString(key)
        if (id.isEmpty()) throw MissingIdException(key)
        return id
    }

    fun log(message: String) {
        if (MediationManager.isDebugMode()) Log.d("CAS", "[$net] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }

    // ---------------- Init or Validation Version SDK -------------------

    @WorkerThread
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    @get:WorkerThread
    abstract val requiredVersion: String

    @WorkerThread
    open fun getAdapterVersion(): String = ""

    @WorkerThread
    open fun getIntegrationError(context: Context): String? = null

    // ---------------- Validation -------------------

    internal fun validateBeforeInit(): Boolean {
        // Any throwable from verification becomes its message, and any non-empty text counts as a
        // failure.
        val verifyError: String = try {
            getVerifyError(false)
        } catch (e: Throwable) {
            e.localizedMessage ?: e.toString()
        }
        if (verifyError.isNotEmpty()) {
            Log.e("CAS", "[$net] Verification failed: $verifyError")
            // After this, initialize ignores the network, because it acts only on state 1.
            state = 5
            errorMessage = verifyError
            return false
        }
        return true
    }

    @WorkerThread
    open fun getVerifyError(verbose: Boolean): String {
        // By default the verbose overload forwards to the parameterless one, so a subclass may
        // override either.
        return getVerifyError()
    }

    @WorkerThread
    open fun getVerifyError(): String = ""

    // ---------------- Lifecycle -------------------

    @WorkerThread
    abstract fun initMain()

    open fun onInitSecondProcess(context: Context) {
    }

    @WorkerThread
    private fun runInitialization() {
        // When validation fails, listeners are told once and then dropped.
        if (!validateBeforeInit()) {
            notifyListeners()
            initListeners = null
            return
        }
        // The state is set to 2 before the block check, because unlockInitializeNetwork restarts
        // only networks in state 2.
        state = 2 // Initialization in process...
        if (MediationManager.blockedNetList?.contains(net) == true) {
            if (MediationManager.isDebugMode())
                Log.d("CAS", "[$net] Delayed init cause by locked another network")
            return
        }
        if (MediationManager.isDebugMode()) Log.d("CAS", "[$net] Begin init with B[${adTypeECPM[0]}] I[${adTypeECPM[1]}] R[${adTypeECPM[2]}]")
        try {
            initMain()
            // If initMain has not already settled the state, a check after 15 s cancels it if it
            // is still in progress.
            if (state == 2) TaskScheduler.runDelayed(15000L) {
                if (state == 2) onInitializeTimeout()
            }
        } catch (e: ActivityNotFoundException) {
            if (MediationManager.isDebugMode())
                Log.d("CAS", "[$net] Delayed init cause Activity not found")
            // The state stays 2 and the whole step is retried every 2 s until an activity is
            // available.
            TaskScheduler.runDelayed(2000L) { runInitialization() }
        } catch (e: Throwable) {
            state = 5
            // Missing SDK classes are reported as "SDK Not Found" without a stack trace, while
            // other errors are logged with their trace.
            errorMessage = if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS", "Catch [$net] Initialization failed::" + e.javaClass.name, e)
                e.message
            }
            notifyListeners()
            initListeners = null
        }
    }

    @WorkerThread
    fun lockInitializeNetwork(network: String) {
        // The shared list is created on the first lock.
        val blockedList = MediationManager.blockedNetList
        if (blockedList == null) MediationManager.blockedNetList = mutableListOf(network)
        else blockedList.add(network)
    }

    @WorkerThread
    fun unlockInitializeNetwork(network: String) {
        MediationManager.blockedNetList?.remove(network)
        // Only a network that was held back while in state 2 is restarted.
        MediationManager.getNetwork(network)?.let { netLock ->
            if (netLock.state == 2) netLock.runInitialization()
        }
    }

    @WorkerThread
    private fun notifyListeners() {
        // Listeners that have already been garbage collected are skipped.
        initListeners?.forEach { it.get()?.onNetworkInitResult(this) }
    }

    protected fun skipInitialize() {
        // This marks the network ready only if initialization has not started.
        if (state == 1) state = 0
    }

    @JvmOverloads
    fun onInitializeDelayed(delay: Long = 500L) {
        // Reports success with an empty message after the delay, which defaults to 500 ms.
        TaskScheduler.runDelayed(delay, createInitTask(true, ""))
    }

    fun onInitialized(success: Boolean, message: String) {
        // The result is posted to the scheduler, so state changes and listener calls run there,
        // not on the caller's thread.
        TaskScheduler.post(createInitTask(success, message))
    }

    private fun createInitTask(success: Boolean, message: String): Runnable = Runnable {
        if (success) {
            if (MediationManager.isDebugMode())
                Log.d("CAS", "[$net] Initialization successes $message")
            state = 0
            errorMessage = null
        } else {
            Log.e("CAS", "[$net] Initialization failed: $message")
            state = 3
            errorMessage = message
            // If the network is still failed after 30 s, it returns to state 1 so that a later
            // initialize call can try again.
            TaskScheduler.runDelayed(30000L) {
                if (state == 3) {
                    state = 1
                    errorMessage = null
                    if (MediationManager.isDebugMode())
                        Log.d("CAS", "[$net] Initialization restored")
                }
            }
        }
        notifyListeners()
        if (success) initListeners = null
    }

    open fun onInitializeTimeout() {
        // Listeners are notified but kept, so a late onInitialized can still set state 0 and
        // notify them again.
        state = 4
        errorMessage = "canceled by time out"
        Log.e("CAS", "[$net] Initialization canceled by time out")
        notifyListeners()
    }

    @WorkerThread
    internal fun subscribeOnInit(listener: InitListener) {
        // An initialized network answers at once, on the caller's thread. Otherwise only a weak
        // reference is kept, so the caller must hold the listener strongly.
        if (isInitialized()) listener.onNetworkInitResult(this)
        else {
            val weakListener = WeakReference(listener)
            // add yields null only when the set does not exist yet, and then the set is created
            // with this listener.
            val result = initListeners?.add(weakListener)
            if (result == null) initListeners = mutableSetOf(weakListener)
        }
    }

    @WorkerThread
    internal fun initialize() {
        // Calls made while in progress, failed or ready do nothing.
        if (state != 1) return
        // Because isInitialized is open, a subclass can report that it is already ready, and then
        // initMain is skipped.
        if (isInitialized()) {
            state = 0
            notifyListeners()
            initListeners = null
        } else {
            runInitialization()
        }
    }

    open fun isInitialized(): Boolean = state == 0

    // ---------------- On Settings Changed -------------------

    open fun onDebugModeChanged(enabled: Boolean) {
    }

    open fun onMuteAdSoundsChanged(enabled: Boolean) {
    }

    // ---------------- Main -------------------

    fun getCrossMediation(field: String, remote: JSONObject, size: Int,
                          data: AdData): BiddingAgent? {
        // field and size are not used; a bidding agent is returned only when remote is a
        // ParsedSettings.
        return (remote as? ParsedSettings)?.getBiddingAgent(data)
    }

    @WorkerThread
    open fun getAdapterNameForMediation(adType: Int): String? = null

    // Initialization Banner adapter
    @WorkerThread
    open fun initBanner(info: AdData): ViewMediationAd {
        // The default format factories throw, so a format that is not overridden fails at the
        // call.
        throw NotImplementedError()
    }

    @WorkerThread
    @Throws(AdapterException::class, JSONException::class)
    open fun initBanner(info: AdData, size: AdSize): ViewMediationAd {
        throw NotImplementedError("Format not supported")
    }

    // Initialization Interstitial adapter
    @WorkerThread
    @Throws(AdapterException::class, JSONException::class)
    open fun initInterstitial(info: AdData): BaseMediationAd {
        throw NotImplementedError("Format not supported")
    }

    // Initialization Rewarded adapter
    @WorkerThread
    @Throws(AdapterException::class, JSONException::class)
    open fun initRewarded(info: AdData): BaseMediationAd {
        throw NotImplementedError("Format not supported")
    }

    // Initialization rtb ad
    @WorkerThread
    @Throws(JSONException::class)
    open fun initBidding(adType: Int, info: AdData, size: AdSize?): BiddingAgent? {
        return null
    }

    open fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAd? {
        return null
    }

    open fun isActive(): Boolean = true

    // ---------------- Infrastructure -------------------

    fun getContextService(): ContextProvider {
        return ServiceLocator.contextProvider
    }

    fun isDemoAdMode(): Boolean {
        return MediationManager.testMode == true
    }

    /**
     * Allowed unless bit 0 of cancelNetLevel is set.
     */
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        // Example: a cancelNetLevel of 3 gives 3 and 1 = 1, so false; a level of 2 gives 0, so
        // true.
        return (MediationManager.cancelNetLevel and 1) != 1
    }

    fun getPrivacySettings(): PrivacySettings {
        return PrivacySettingsService
    }

    fun getMetaData(key: String): String {
        // A missing setting gives an empty string.
        return MediationManager.getSetting(key) ?: ""
    }

    fun getSettings(): AdsSettings {
        return CAS.settings
    }

    fun getUserID(): String {
        return MediationManager.customTag
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        // Reads a static field through reflection with a null receiver, and a null value becomes
        // an empty string. Accessibility is not changed, so reading a non-public field throws
        // IllegalAccessException.
        return Class.forName(className).getDeclaredField(constName)[null]?.toString() ?: ""
    }
}
