package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.internal.mediation.NetworkConfig
import com.google.gson.Gson

/**
 * Settings of each manager id, cached in preferences as the server sent them, and the demo
 * settings of test mode.
 */
internal object ConfigStore {
    /**
     * A cached config younger than this is applied without a request.
     */
    private const val CACHE_TTL_MILLIS = 24L * 60L * 60L * 1000L

    val gson = Gson()

    /**
     * The three networks of this SDK, each in the banner, interstitial and rewarded waterfalls.
     */
    fun getDemoConfig(): AdsInternalConfig {
        val config = AdsInternalConfig()
        config.providers = arrayOf(
            NetworkConfig("IronSource", "", "{\"banner_id\":\"demo_banner\",\"inter_id\":\"demo_inter\",\"reward_id\":\"demo_reward\"}"),
            NetworkConfig("Yandex", "", "{\"banner_id\":\"demo_banner\",\"inter_id\":\"demo_inter\",\"reward_id\":\"demo_reward\"}"),
            NetworkConfig("Fyber", "", "{\"app_id\":\"demo_app_id\",\"banner_rtb\":\"demo_banner\",\"inter_rtb\":\"demo_inter\",\"reward_rtb\":\"demo_reward\"}")
        )
        config.Banner = intArrayOf(0, 1, 2)
        config.Interstitial = intArrayOf(0, 1, 2)
        config.Rewarded = intArrayOf(0, 1, 2)
        config.ironsource_app_id = "demo_app_key"
        config.waterfallName = "Demo"
        return config
    }

    fun getDemoLastPageContent(): LastPageAdContent {
        return LastPageAdContent(
            headline = "Test Last Page Ad",
            adText = "The app's own ad, shown when no network fills",
            destinationURL = "https://example.com",
        )
    }

    /**
     * The config saved for the manager id, or an empty one. Only a copy younger than a day is
     * actual.
     */
    fun loadCached(context: Context, managerId: String): AdsInternalConfig {
        val prefs = PrefsHelper.getPreferences(context)
        val json = prefs.getString("prefs_settings_$managerId", null) ?: return AdsInternalConfig()
        val config = try {
            gson.fromJson(json, AdsInternalConfig::class.java) ?: return AdsInternalConfig()
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Read cached settings:${e.javaClass.name}", e)
            return AdsInternalConfig()
        }
        val savedAt = prefs.getLong("prefs_settings_time_$managerId", 0L)
        config.actual = System.currentTimeMillis() - savedAt in 0 until CACHE_TTL_MILLIS
        return config
    }

    fun save(context: Context, managerId: String, json: String) {
        PrefsHelper.getPreferences(context).edit()
            .putString("prefs_settings_$managerId", json)
            .putLong("prefs_settings_time_$managerId", System.currentTimeMillis())
            .apply()
    }
}
