package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.mediation.AdsManagerImpl
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Process-wide registry of banner views (weak) and of the banner callback of each manager.
 */
internal object BannerEvents {
    private val containers = ArrayList<WeakReference<CASBannerInternal>>()
    private val callbacks = WeakHashMap<AdsManagerImpl, AdCallback>()

    fun register(container: CASBannerInternal) {
        synchronized(containers) {
            containers.removeAll { it.get() == null }
            containers.add(WeakReference(container))
        }
    }

    fun unregister(container: CASBannerInternal) {
        synchronized(containers) {
            containers.removeAll { it.get() == null || it.get() == container }
        }
    }

    private fun getContainers(): List<CASBannerInternal> {
        return synchronized(containers) { containers.mapNotNull { it.get() } }
    }

    fun getAdCallback(m: AdsManagerImpl?): AdCallback? {
        if (m == null) return null
        return synchronized(callbacks) { callbacks[m] }
    }

    /**
     * Also given to the ads already shown by the manager's views that have no callback of their own.
     */
    fun setAdCallback(m: AdsManagerImpl, cb: AdCallback) {
        synchronized(callbacks) { callbacks[m] = cb }
        for (container in getContainers()) {
            if (container.getManager() == m && container.adCallback == null) {
                container.adContent?.callback = cb
            }
        }
    }

    /**
     * The manager's views that have no ad yet ask it for one.
     */
    fun registerManager(m: AdsManagerImpl) {
        for (container in getContainers()) {
            if (container.getManager() == m && !container.hasAdContent()) container.loadNextAd()
        }
    }

    fun destroyAll() {
        for (container in getContainers()) container.destroy()
    }

    /**
     * Banner refreshes held back while the fullscreen ad was showing run now.
     */
    fun onFullscreenClosed() {
        for (container in getContainers()) container.onFullscreenClosed()
    }
}
