package com.cleversolutions.ads

/**
 * @param error null on success
 */
class InitializationResult(val error: String?, val manager: AdManager)
