package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.BaseMediationAd

/**
 * Hears the load result of an agent it requested.
 */
interface AgentListener {
    fun onAgentLoaded(agent: BaseMediationAd)

    fun onAgentFailed(agent: BaseMediationAd)
}
