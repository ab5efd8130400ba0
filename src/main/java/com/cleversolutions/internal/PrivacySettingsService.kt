package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.PrivacySettings

/**
 * The privacy settings handed to every network.
 */
internal object PrivacySettingsService : PrivacySettings
