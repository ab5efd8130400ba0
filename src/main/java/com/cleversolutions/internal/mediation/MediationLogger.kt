package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.BaseMediationAd

/**
 * The owner of an agent: takes its log lines and state changes and supplies a context.
 */
interface MediationLogger {
    fun getContext(): Context?

    fun logDebug(message: String, verbose: Boolean = false)

    fun logWarning(message: String)

    fun notifyController(agent: BaseMediationAd)
}
