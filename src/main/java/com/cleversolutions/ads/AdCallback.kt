/*
 * Events of a shown fullscreen ad; onShown carries its AdAgent.
 */
package com.cleversolutions.ads

/**
 * Fullscreen show events.
 */
interface AdCallback {
    fun onShown(ad: AdAgent)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
