/*
 * Hears a fullscreen ad's status changes, each passed as an AdStatus.
 */
package com.cleversolutions.ads

interface FullscreenListener {
    fun onStatusChanged(status: AdStatus)
}
