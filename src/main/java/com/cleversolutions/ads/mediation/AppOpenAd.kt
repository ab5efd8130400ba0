package com.cleversolutions.ads.mediation

/**
 * App open ad of a network.
 */
interface AppOpenAd
