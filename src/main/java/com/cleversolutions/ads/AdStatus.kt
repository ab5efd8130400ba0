package com.cleversolutions.ads

/**
 * Status of a fullscreen ad handed to [FullscreenListener]; every [AdAgent] is one.
 */
interface AdStatus
