package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.AdsManagerImpl

/**
 * The SDK's banner view. Once in a window it asks its manager (or the default manager) for an
 * ad, and replaces the shown ad after the banner refresh interval; the refresh waits while a
 * fullscreen ad is showing.
 */
class CASBannerInternal(
    context: Context,
    private var size: AdSize,
    private val manager: AdsManagerImpl? = null,
    private val autoload: Boolean = true
) : AdContainer(context) {
    /**
     * The last load failure, cleared by the next request.
     */
    @Volatile
    var lastError: AdError? = null
        private set
    private var refreshTask: ScheduledTask? = null
    @Volatile
    private var refreshPending = false

    init {
        BannerEvents.register(this)
    }

    override fun getManager(): AdsManagerImpl? = manager ?: AppCore.getDefaultManager()

    override fun getSize(): AdSize = size

    /**
     * A view waiting for an ad leaves the queue of the old size and asks for one of the new size.
     */
    fun setSize(size: AdSize) {
        val oldSize = this.size
        this.size = size
        getManager()?.resizeBanner(oldSize, size)
    }

    override fun isAutoloadEnabled(): Boolean = autoload

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoload && !hasAdContent()) loadNextAd()
    }

    /**
     * Asks the manager for an ad; the shown one completes its impression when the next arrives.
     */
    fun loadNextAd() {
        lastError = null
        getManager()?.requestBanner(this, adContent)
            ?: Log.w("CAS", "Banner $size has no manager to load an ad")
    }

    override fun notifyLoadFailed(error: AdError) {
        lastError = error
        Log.w("CAS", "Banner $size load failed with code ${error.code}")
    }

    override fun onRemovedFromQueue() {
        getManager()?.requestBanner(this, null)
    }

    override fun onAttachFailed() {
        notifyLoadFailed(AdError(0))
        if (autoload) onRemovedFromQueue()
    }

    override fun onAdAttached() {
        refreshTask?.cancel()
        val interval = (CAS.settings as AdsSettingsImpl).bannerRefreshInterval
        if (interval > 0) refreshTask = TaskScheduler.runDelayed(interval * 1000L) { refresh() }
    }

    private fun refresh() {
        refreshTask = null
        if (FullscreenContent.isShowing()) {
            refreshPending = true
            return
        }
        adContent?.markImpressionComplete()
        loadNextAd()
    }

    internal fun onFullscreenClosed() {
        if (refreshPending) {
            refreshPending = false
            TaskScheduler.post { refresh() }
        }
    }

    /**
     * Stops refreshing and destroys the shown ad.
     */
    fun destroy() {
        refreshTask?.cancel()
        refreshTask = null
        BannerEvents.unregister(this)
        destroyContent()
    }
}
