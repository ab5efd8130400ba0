package com.cleversolutions.ads

/**
 * Banner load failure; the code is one of the SDK error codes (1001 no fill, 1002 disabled ...).
 */
class AdError(val code: Int)
