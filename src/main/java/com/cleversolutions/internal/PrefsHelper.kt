package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

internal object PrefsHelper {
    /**
     * The one preferences file of the SDK: impression records, cached settings, banner size and
     * enabled placements.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
    }
}

internal fun saveBannerSize(prefs: SharedPreferences, context: Context, size: AdSize) {
    prefs.edit()
        .putInt("prefs_banner_width", size.width)
        .putInt("prefs_banner_height", size.height)
        .apply()
}

internal fun saveEnabledPlacements(prefs: SharedPreferences, context: Context, placements: Int) {
    prefs.edit().putInt("prefs_enabled_placements", placements).apply()
}
