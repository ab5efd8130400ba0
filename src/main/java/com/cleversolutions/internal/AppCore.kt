package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.AdsManagerImpl
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Weak registry of the managers by id. The last registered one is the default manager of banner
 * views created without a manager.
 */
internal object AppCore {
    val managers: MutableMap<String, WeakReference<AdsManagerImpl>> = ConcurrentHashMap()
    private var defaultManager: WeakReference<AdsManagerImpl>? = null

    fun registerManager(m: AdsManagerImpl) {
        defaultManager = WeakReference(m)
        // Entries of collected managers are dropped.
        managers.entries.removeAll { it.value.get() == null }
    }

    fun getDefaultManager(): AdsManagerImpl? = defaultManager?.get()
}
