package com.cleversolutions.ads

/**
 * Called on the main thread once the manager is configured.
 */
interface InitializationListener {
    fun onCASInitialized(result: InitializationResult)
}
