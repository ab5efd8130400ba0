/*
 * Load results per ad format, with a message on failure.
 */
package com.cleversolutions.ads

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String)
}
