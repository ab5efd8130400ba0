package com.cleversolutions.ads.mediation

/**
 * Hears a network's initialization result: ready, failed, timed out or invalid.
 */
interface InitListener {
    fun onNetworkInitResult(network: MediationNetwork)
}
