package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.BaseMediationAd

/**
 * Holds the waterfall slot of a network that cannot serve: status 5 adapter not found, 6 invalid
 * configuration. It never loads, so later passes skip the slot.
 */
internal class ErrorAgent(index: Int, private val status: Int, message: String) : BaseMediationAd() {

    init {
        setOrder(index)
        setStatus(status)
        setStatusMessage(message)
    }

    override fun onReset() {
        setStatus(status)
    }

    override fun onShow() {
        onShowError(getStatusMessage())
    }
}
