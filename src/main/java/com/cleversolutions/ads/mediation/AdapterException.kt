package com.cleversolutions.ads.mediation

/**
 * An adapter could not create the agent.
 */
class AdapterException(message: String) : Exception(message)
