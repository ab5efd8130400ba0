package com.cleversolutions.internal

import android.content.Context
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.mediation.AdsManagerImpl

/**
 * A view that holds one banner ad. Content set from any thread is attached on the main thread.
 */
abstract class AdContainer(context: Context) : FrameLayout(context) {
    /**
     * Banner events of this view; without one, the callback set on its manager is used.
     */
    var adCallback: AdCallback? = null

    @Volatile
    internal var adContent: BannerContent? = null
        private set

    abstract fun getManager(): AdsManagerImpl?

    abstract fun getSize(): AdSize

    abstract fun isAutoloadEnabled(): Boolean

    abstract fun notifyLoadFailed(error: AdError)

    /**
     * The controller dropped this view from its queue, for a size or manager that no longer
     * matches.
     */
    abstract fun onRemovedFromQueue()

    /**
     * Adding the ad view threw.
     */
    abstract fun onAttachFailed()

    /**
     * A new ad is on screen.
     */
    protected abstract fun onAdAttached()

    fun hasAdContent(): Boolean = adContent != null

    internal fun setAdContent(content: BannerContent) {
        TaskScheduler.runOnMainThread { attachContent(content) }
    }

    private fun attachContent(content: BannerContent) {
        val old = adContent
        content.callback = adCallback ?: BannerEvents.getAdCallback(getManager())
        if (!content.attachBanner(this)) {
            content.destroy()
            return
        }
        adContent = content
        // A reloaded agent comes back in a new content; it is the one now shown, so only another
        // agent is destroyed.
        if (old != null && old !== content && old.agent !== content.agent) old.destroy()
        onAdAttached()
    }

    /**
     * Removes and destroys the shown ad, on the main thread.
     */
    protected fun destroyContent() {
        TaskScheduler.runOnMainThread {
            adContent?.let {
                adContent = null
                it.detachBanner(this)
                it.destroy()
            }
        }
    }
}
