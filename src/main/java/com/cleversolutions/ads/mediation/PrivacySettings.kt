package com.cleversolutions.ads.mediation

/**
 * The user's privacy choices handed to networks.
 */
interface PrivacySettings
