/*
 * Runs one ad manager: a banner controller for each ad size, one interstitial controller, one
 * rewarded controller, and the listener lists that app code fills. Public calls do no work
 * themselves; they wrap an event code and its arguments in an EventTask and post it to
 * TaskScheduler, and EventTask.run routes it to the matching method. Construction queues banner
 * registration and then initialization, which picks a demo, cached or remotely loaded config.
 * applyRemoteConfig passes that config to the shared services, and recreateManagers then rebuilds
 * every controller from it, either at once or after the init listeners are told. The
 * enabledPlacements bit mask is read by isEnabled, recreateManagers and user-processing events.
 */
package com.cleversolutions.internal.mediation

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdManager
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdType.Banner
import com.cleversolutions.ads.AdType.Interstitial
import com.cleversolutions.ads.AdType.Rewarded
import com.cleversolutions.ads.FullscreenListener
import com.cleversolutions.ads.InitializationResult
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallbackList
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.AppCore
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.BannerEvents
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.Analytics
import com.cleversolutions.internal.ConfigStore
import com.cleversolutions.internal.PrefsHelper
import com.cleversolutions.internal.RemoteSettingsLoader
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.saveBannerSize
import com.cleversolutions.internal.saveEnabledPlacements
import com.cleversolutions.internal.bidding.BiddingHelper
import com.cleversolutions.internal.content.BannerContent
import java.lang.ref.WeakReference

private const val LOG_TAG = "CAS"

/**
 * Each code picks one branch of the when in EventTask.run; they are only compared for equality, so
 * gaps in the numbering are harmless.
 */
private const val EVENT_INITIALIZE = 1
private const val EVENT_RELOAD_INTERSTITIAL = 2
private const val EVENT_RELOAD_REWARDED = 3
private const val EVENT_SHOW_INTERSTITIAL = 4
private const val EVENT_SHOW_REWARDED = 5
private const val EVENT_USER_PROCESSING = 7
private const val EVENT_SET_BANNER_SIZE = 8
private const val EVENT_REQUEST_BANNER = 11
private const val EVENT_CONFIRMATION = 15
private const val EVENT_SET_CALLBACK = 16
private const val EVENT_REGISTER_BANNER = 17
private const val EVENT_DESTROY_BANNERS = 18
private const val EVENT_RECREATE = 19
private const val EVENT_CONFIRMATION_DEMO = 20

class AdsManagerImpl(builder: ManagerBuilderImpl) : AdManager {

    private val managerId = builder.getManagerId()
    /**
     * A var because recreateManagers replaces the whole map with freshly built controllers.
     */
    private var bannerManagers = mutableMapOf<AdSize, BannerController>()
    /**
     * Both fullscreen controllers start as placeholders built before any config exists and are
     * replaced in recreateManagers.
     */
    private var interstitialManager: AdController
    private var rewardedManager: AdController
    /**
     * These listeners are told about initialization once and then cleared; whether the list is
     * empty decides if applyRemoteConfig rebuilds controllers directly.
     */
    val initListeners = CallbackList<InitializationListener>()
    private val adLoadCallbacks = CallbackList<AdLoadCallback>()
    private val fullscreenListeners = CallbackList<FullscreenListener>()
    private val defaultBannerSize: AdSize
    private var lastPageAdContent: LastPageAdContent? = null
    /**
     * Starts as a default instance; initialize swaps in the demo or cached config, and
     * applyRemoteConfig swaps in a non-null loaded one.
     */
    internal var config: AdsInternalConfig = AdsInternalConfig()
        private set
    /**
     * Set to true only in recreateManagers; loadBanner reads it to decide whether a new banner
     * controller gets config.Banner.
     */
    var initialized = false
        private set
    /**
     * Bit mask of placements; the when in the user-processing event treats 1 as banner, 2 as
     * interstitial and 4 as rewarded.
     */
    private var enabledPlacements = builder.getPlacements()

    init {
        // Empty int arrays give these controllers nothing from the config yet, but calls made
        // before initialization still have a target.
        interstitialManager = AdController(Interstitial, config, intArrayOf(), null)
        rewardedManager = AdController(Rewarded, config, intArrayOf(), null)
        builder.getInitListener()?.let { initListeners.add(it) }
        // Fullscreen managers hold a weak reference to this manager
        val reference = WeakReference(this)
        interstitialManager.setManagerRef(reference)
        rewardedManager.setManagerRef(reference)
        AppCore.managers[managerId] = reference
        AppCore.registerManager(this)
        // Banner views already waiting for this manager ask it for an ad.
        TaskScheduler.post(EventTask(EVENT_REGISTER_BANNER))
        // Posted after the banner registration task, with the builder as the argument that
        // EventTask hands to initialize.
        TaskScheduler.post(EventTask(EVENT_INITIALIZE, builder))
        defaultBannerSize = AdSize.BANNER
    }

    @WorkerThread
    internal fun loadBanner(container: CASBannerInternal, content: BannerContent?) {
        // Controllers are keyed by the container's current size, so all containers of one size
        // share a controller.
        val manager = bannerManagers[container.getSize()]
        if (manager == null) {
            // Before initialization the new controller gets an empty array; recreateManagers later
            // rebuilds it from config.Banner for the same size.
            val newManager = if (initialized) {
                BannerController(Banner, config, config.Banner, container.getSize())
            } else {
                BannerController(Banner, config, IntArray(0), container.getSize())
            }
            newManager.setManagerRef(WeakReference(this))
            // The size is saved only when this manager first creates a controller for it, not on
            // every load.
            saveBannerSize(PrefsHelper.getPreferences(container.context), container.context, container.getSize())
            bannerManagers[container.getSize()] = newManager
            newManager.loadIntoContainer(container, content)
            return
        }
        manager.loadIntoContainer(container, content)
    }

    /**
     * Returns null for Banner and for any type other than the two fullscreen ones.
     */
    internal fun getFullscreenManager(type: AdType): AdController? {
        return if (type == Interstitial) interstitialManager
        else if (type == Rewarded) rewardedManager
        else null
    }

    @WorkerThread
    fun recreateManagers() {
        // If checkThreadOrPost returns false, the work is left to the EVENT_RECREATE task given to
        // it, which calls this method again.
        if (!TaskScheduler.checkThreadOrPost(EventTask(EVENT_RECREATE))) {
            return
        }
        // Set before the rebuild so that banner controllers created by later loadBanner calls are
        // built from config.Banner.
        initialized = true
        val reference = WeakReference(this)
        val newBanners = mutableMapOf<AdSize, BannerController>()
        // Every existing banner size gets a new controller built from the current config. The new
        // controller takes over the old one's state through release.
        for ((size, manager) in bannerManagers) {
            val banner = BannerController(Banner, config, config.Banner, size)
            banner.setManagerRef(reference)
            banner.release(manager)
            newBanners[size] = banner
        }
        bannerManagers = newBanners

        // Previous state is carried over only for enabled placements
        val interstitial = AdController(Interstitial, config, config.Interstitial, null)
        interstitial.setManagerRef(reference)
        // Example: with enabledPlacements 5 (banner and rewarded), 5 and 2 is 0, so the new
        // interstitial controller starts fresh and the old one is dropped without release.
        if (enabledPlacements and 2 == 2) {
            interstitial.release(interstitialManager)
        }
        interstitialManager = interstitial

        val rewarded = AdController(Rewarded, config, config.Rewarded, null)
        rewarded.setManagerRef(reference)
        if (enabledPlacements and 4 == 4) {
            rewarded.release(rewardedManager)
        }
        rewardedManager = rewarded
    }

    /**
     * The next node is read before each callback runs, and a throwing listener is logged so that
     * the rest still hear the status.
     */
    fun notifyStatusChanged(status: AdStatus) {
        var node = fullscreenListeners.getFirst()
        while (node != null) {
            val next = node.getNext()
            try {
                node.getValue().onStatusChanged(status)
            } catch (e: Throwable) {
                Log.e(LOG_TAG, "Catched SafeEvent", e)
            }
            node = next
        }
    }

    @WorkerThread
    internal fun applyRemoteConfig(newConfig: AdsInternalConfig?) {
        // A null argument keeps the config that initialize already set (demo or cached).
        if (newConfig != null) {
            if (MediationManager.isDebugMode()) Log.d(LOG_TAG, "Update Remote settings success")
            config = newConfig
        }
        val context = ServiceLocator.getContext()
        (CAS.settings as AdsSettingsImpl).applyConfig(context, config)
        ServiceLocator.applyConfig(context, config)
        Analytics.onManagerConfigured(this)
        MediationManager.configure(config)
        BiddingHelper.configure(context, config, managerId)
        // Placements are logged in binary: a mask of 7 prints as "111", a mask of 2 as "10".
        if (isTestMode()) {
            Log.e(
                LOG_TAG,
                "Initialization complete in TEST AD MODE by CAS version: " + CAS.getSDKVersion() +
                        " for enabled placements: " + enabledPlacements.toString(2) +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                LOG_TAG,
                "Initialization complete with id: $managerId by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledPlacements.toString(2)}"
            )
        }
        // With no init listeners the controllers are rebuilt right away; otherwise confirmation
        // runs on the main thread first and posts EVENT_RECREATE itself.
        if (initListeners.getFirst() == null) {
            recreateManagers()
        } else {
            TaskScheduler.runOnMainThread(EventTask(EVENT_CONFIRMATION))
        }
    }

    @WorkerThread
    internal fun initialize(builder: ManagerBuilderImpl) {
        // The builder's context is preferred; the service locator's context is the fallback.
        val context = builder.getContext() ?: ServiceLocator.getContext()
        TaskScheduler.setContext(context)
        MediationManager.applyBuilder(builder, context)
        ServiceLocator.initialize(context)
        // Test mode skips both the cache and the network and goes straight to applying the demo
        // config.
        if (MediationManager.isTestMode(context, builder.getTestMode())) {
            config = ConfigStore.getDemoConfig()
            if (MediationManager.isDebugMode()) Log.d(LOG_TAG, "Apply DEMO ad data for test")
            // Last-page content the app set earlier is kept; demo content only fills an empty
            // slot.
            if (getLastPageAdContent() == null) {
                setLastPageAdContent(ConfigStore.getDemoLastPageContent())
            }
            applyRemoteConfig(null)
            return
        }
        config = ConfigStore.loadCached(context, managerId)
        // A cached config marked actual is applied without a network request.
        if (config.actual) {
            if (MediationManager.isDebugMode()) Log.d(LOG_TAG, "Remote Settings loaded from cache")
            applyRemoteConfig(null)
            return
        }
        if (MediationManager.isDebugMode()) Log.d(LOG_TAG, "Require update Remote Settings")
        // Offline, the listeners hear "No connection" first; the start goes on.
        if (!TaskScheduler.isNetworkConnected()) TaskScheduler.runOnMainThread(EventTask(EVENT_CONFIRMATION_DEMO))
        val framework = builder.getFramework() ?: CAS.settings.getDefaultFramework()
        val frameworkVersion = builder.getFrameworkVersion() ?: CAS.settings.getDefaultFrameworkVersion()
        // In this branch the method applies no config itself; it only hands this manager, the
        // placement mask and the framework values to the loader.
        RemoteSettingsLoader(context, this, enabledPlacements, framework, frameworkVersion).load()
    }

    internal fun requestBanner(container: CASBannerInternal, content: BannerContent?) {
        TaskScheduler.post(EventTask(EVENT_REQUEST_BANNER, container, content))
    }

    /**
     * A container changed its size: the controller of the old size drops it from its queue.
     */
    internal fun resizeBanner(oldSize: AdSize, newSize: AdSize) {
        TaskScheduler.post(EventTask(EVENT_SET_BANNER_SIZE, oldSize, newSize))
    }

    override fun getPlacementId(type: AdType): String = ""

    override fun isEnabled(type: AdType): Boolean {
        // Example: enabledPlacements 3 and a Rewarded flag of 4 gives 3 and 4 = 0, which is not 4,
        // so the result is false.
        return enabledPlacements and type.toFlag() == type.toFlag()
    }

    override fun isReady(type: AdType): Boolean {
        // Banner always gives false; the == true comparison also turns a null controller into
        // false.
        return type != Banner && getFullscreenManager(type)?.canShow(true, true) == true
    }

    override fun isTestMode(): Boolean = MediationManager.testMode == true

    override fun getManagerId(): String = managerId

    override fun getAdLoadCallbacks() = adLoadCallbacks

    override fun getDefaultBannerSize() = defaultBannerSize

    override fun getLastPageAdContent() = lastPageAdContent

    override fun getFullscreenListeners() = fullscreenListeners

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Content with an empty destination URL is not ignored: it clears any content stored
        // earlier and logs an error.
        lastPageAdContent = if (content == null || content.destinationURL.isNotEmpty()) content else {
            Log.e(LOG_TAG, "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
            null
        }
    }

    override fun setAdCallback(callback: AdCallback) {
        // Show, reload, callback, user-processing and destroy requests use postUrgent; banner
        // requests, resizes, registration and initialization use plain post.
        TaskScheduler.postUrgent(EventTask(EVENT_SET_CALLBACK, callback))
    }

    override fun setUserProcessingEnabled(type: AdType, enable: Boolean) {
        if (MediationManager.isDebugMode()) Log.v(LOG_TAG, "Set enabled processing by user of type $type to $enable")
        TaskScheduler.postUrgent(EventTask(EVENT_USER_PROCESSING, type, enable))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        TaskScheduler.postUrgent(EventTask(EVENT_SHOW_INTERSTITIAL, activity, callback))
    }

    override fun reloadInterstitial() {
        TaskScheduler.postUrgent(EventTask(EVENT_RELOAD_INTERSTITIAL))
    }

    override fun showRewarded(activity: Activity, callback: AdCallback?) {
        TaskScheduler.postUrgent(EventTask(EVENT_SHOW_REWARDED, activity, callback))
    }

    override fun reloadRewarded() {
        TaskScheduler.postUrgent(EventTask(EVENT_RELOAD_REWARDED))
    }

    override fun destroyBanners() {
        TaskScheduler.postUrgent(EventTask(EVENT_DESTROY_BANNERS))
    }

    /**
     * The arguments are untyped, so each branch casts them; an as cast throws on a wrong type,
     * while as? yields null and passes null on.
     */
    private inner class EventTask(
        private val eventType: Int,
        private val firstArg: Any? = null,
        private val secondArg: Any? = null
    ) : Runnable {
        @SuppressLint("MissingPermission")
        override fun run() {
            when (eventType) {
                EVENT_INITIALIZE -> {
                    initialize(firstArg as ManagerBuilderImpl)
                }
                EVENT_RECREATE -> {
                    recreateManagers()
                }
                // Listeners are cleared after this single notification, and only then is the
                // rebuild queued, so recreateManagers runs after they have heard the result.
                EVENT_CONFIRMATION -> {
                    val result = InitializationResult(null, this@AdsManagerImpl)
                    var node = initListeners.getFirst()
                    while (node != null) {
                        val next = node.getNext()
                        try {
                            node.getValue().onCASInitialized(result)
                        } catch (e: Throwable) {
                            Log.e(LOG_TAG, "Catched SafeEvent", e)
                        }
                        node = next
                    }
                    initListeners.clear()
                    TaskScheduler.post(EventTask(EVENT_RECREATE))
                }
                // This branch does not clear the list, so listeners told "No connection" are told
                // again by the confirmation branch if a config is applied later.
                EVENT_CONFIRMATION_DEMO -> {
                    val result = InitializationResult("No connection", this@AdsManagerImpl)
                    var node = initListeners.getFirst()
                    while (node != null) {
                        val next = node.getNext()
                        try {
                            node.getValue().onCASInitialized(result)
                        } catch (e: Throwable) {
                            Log.e(LOG_TAG, "Catched SafeEvent", e)
                        }
                        node = next
                    }
                }
                EVENT_REQUEST_BANNER -> {
                    loadBanner(firstArg as CASBannerInternal, secondArg as? BannerContent)
                }
                EVENT_SET_CALLBACK -> {
                    BannerEvents.setAdCallback(this@AdsManagerImpl, firstArg as AdCallback)
                }
                EVENT_REGISTER_BANNER -> {
                    BannerEvents.registerManager(this@AdsManagerImpl)
                }
                EVENT_DESTROY_BANNERS -> {
                    BannerEvents.destroyAll()
                }
                EVENT_SET_BANNER_SIZE -> {
                    // If no controller exists for the old size, the resize is dropped.
                    bannerManagers[firstArg as AdSize]?.resize(secondArg as AdSize)
                }
                EVENT_USER_PROCESSING -> {
                    val enable = secondArg as Boolean
                    val placement = (firstArg as AdType).toFlag()
                    if (enable) {
                        // Enabling adds the bit, saves the mask when a context is available, and
                        // asks the matching controllers to retry their requests.
                        enabledPlacements = enabledPlacements or placement
                        ServiceLocator.contextOrNull?.let {
                            saveEnabledPlacements(PrefsHelper.getPreferences(it), it, enabledPlacements)
                        }
                        when (placement) {
                            1 -> for (manager in bannerManagers) manager.value.retryRequest()
                            2 -> interstitialManager.retryRequest()
                            4 -> rewardedManager.retryRequest()
                        }
                    } else {
                        // OR then XOR always clears the bit: with mask 7 and flag 4 the result is
                        // 3, and with mask 3 it stays 3, whereas a plain XOR would turn it back
                        // on.
                        enabledPlacements = (enabledPlacements or placement) xor placement
                    }
                }
                EVENT_SHOW_REWARDED ->
                    rewardedManager.show(firstArg as? Activity, secondArg as? AdCallback, false)
                EVENT_SHOW_INTERSTITIAL ->
                    interstitialManager.show(firstArg as? Activity, secondArg as? AdCallback, true)
                EVENT_RELOAD_REWARDED -> {
                    // State is reset before the new request so that it does not start from the
                    // controller's previous state.
                    rewardedManager.resetState()
                    rewardedManager.performRequest()
                }
                EVENT_RELOAD_INTERSTITIAL -> {
                    interstitialManager.resetState()
                    interstitialManager.performRequest()
                }
            }
        }
    }
}
