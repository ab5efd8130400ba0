/*
 * Holds process-wide mediation state in one singleton: a lazily built, cached map of adapters
 * keyed by network name, saved impression counters, test and debug flags, and extras taken from
 * the builder. applyBuilder should run before the first getNetworks call, because the blockNets
 * extra is only read while that map is built. configure then pushes remote provider settings and
 * per-ad-type eCPM values into the adapters. Mute and debug changes are posted through
 * TaskScheduler and reach only adapters that report themselves initialized.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdsRegistry
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.AdapterRegistry
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.PrefsHelper
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong

internal object MediationManager {

    /**
     * Null until getNetworks builds it; initSecondProcess sets it back to null so the next access
     * rebuilds it.
     */
    private var networks: Map<String, MediationNetwork>? = null
    var blockedNetList: MutableList<String>? = null

    var testMode: Boolean? = null
        private set
    private var isDebugMode = false

    var impressionDepth = 0
        private set
    var impressionRevenue = 0L
        private set
    var cancelNetLevel = 0
        private set
    private val extras = ConcurrentHashMap<String, String>()
    var customTag = ""
        private set
    /**
     * Fraction of the CPM counted as revenue; configure derives it from the commission percentage.
     */
    var revenueShare = 0.9f
        private set
    val requestCounter = AtomicLong(0L)

    fun isDebugMode(): Boolean = isDebugMode

    fun getAdapterRegistry(): AdapterRegistry? {
        return null
    }

    fun initSecondProcess(context: Context) {
        // A second process always reports test mode, and debug logging is switched off after the
        // one notice below.
        testMode = true
        if (isDebugMode) Log.d(
            "CAS",
            """Second process initialized!
The second process could be created by services such as Yandex App Metric.
The code in the Application.onCreate() method runs for each processes.
Make sure the third party libraries is only initialized in the main process."""
        )
        isDebugMode = false
        getNetworks().forEach {
            try {
                it.value.onInitSecondProcess(context)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Init second process ${it.value.net}:${e.javaClass.name}", e)
            }
        }
        // Dropping the cache means a later getNetworks call creates new adapters instead of
        // reusing these.
        networks = null
    }

    fun recordImpression(context: Context, cpm: Double) {
        try {
            PrefsHelper.getPreferences(context).edit().run {
                // Depth is incremented before saving, so the first recorded impression stores 1.
                putInt("prefs_impression_depth", ++impressionDepth)
                if (cpm > 0.0) {
                    // Revenue is kept as a whole number: a CPM of 2.5 with share 0.9 adds
                    // round(2.5 * 0.9 * 1000) = 2250. A zero or negative CPM leaves revenue
                    // unchanged and unsaved.
                    putLong("prefs_impression_revenue",
                        (impressionRevenue + (cpm * revenueShare * 1000.0).roundToLong())
                            .also { impressionRevenue = it })
                }
                apply()
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Edit CAS Prefs failed:${e.javaClass.name}", e)
        }
    }

    @WorkerThread
    fun configure(data: AdsInternalConfig) {
        data.cancelNetLvl.takeIf { it > 0 }?.let { cancelNetLevel = it }
        // A commission outside 0..100 keeps the previous share; a commission of 30 gives 1 - 0.3 =
        // 0.7.
        data.revenueCommission.takeIf { it in 0..100 }?.let {
            revenueShare = 1f - it / 100f
        }
        data.actual = true
        var index = 0
        for (info in data.providers) {
            if (info != null) {
                applySettings(info, data, index)
            } else {
                Log.w("CAS", "Create are empty info")
            }
            // The index advances even for null entries, so it stays aligned with positions in the
            // eCPM lists.
            index++
        }
        // If no provider entry caused the map to be built, networks is still null and nothing is
        // initialized here.
        networks?.forEach {
            if (it.value.isEarlyInit()) it.value.initialize()
        }
    }

    private fun applySettings(net: NetworkConfig, config: AdsInternalConfig, index: Int) {
        val network = getNetwork(net.net) ?: return
        // The app ID from the remote config only fills an empty value; an ID already set on the
        // adapter is kept.
        if (network.appID.isEmpty()) when (network.net) {
            "MAX" -> config.applovin_app_id
            "AppLovin" -> config.applovin_app_id
            "AdMob" -> config.admob_app_id
            "IronSource" -> config.ironsource_app_id
            else -> null
        }?.let { network.appID = it }
        // Ad types 0 to 2 select the bEcpm, iEcpm and rEcpm lists in applyEcpm.
        for (i in 0..2) applyEcpm(network, i, config, index)
        try {
            network.prepareSettings(net)
        } catch (error: Throwable) {
            if (isDebugMode) Log.d("CAS", "Apply settings [${net.fullName}] with error: $error")
        }
    }

    private fun applyEcpm(net: MediationNetwork, adType: Int, config: AdsInternalConfig, index: Int) {
        val ecpmList = when (adType) {
            0 -> config.bEcpm
            1 -> config.iEcpm
            2 -> config.rEcpm
            else -> return
        }
        // The larger of the configured and current values wins, so a lower remote value never
        // lowers it; an index past the end of the list leaves it unchanged.
        if (index < ecpmList.size) net.adTypeECPM[adType] =
            maxOf(ecpmList[index], net.adTypeECPM[adType])
    }

    @WorkerThread
    fun applyBuilder(builder: ManagerBuilder, context: Context) {
        if (builder.getCustomTag().isNotEmpty()) {
            customTag = builder.getCustomTag()
        }
        if (builder.getExtras().isNotEmpty()) {
            builder.getExtras().forEach { entry -> extras[entry.key] = entry.value }
        }
        PrefsHelper.getPreferences(context).run {
            impressionDepth = getInt("prefs_impression_depth", 0)
            impressionRevenue = getLong("prefs_impression_revenue", 0L)
        }
        // Extras are merged before this call so that a blockNets extra is seen when the adapter
        // map is first built; extras added after that do not change the cached map.
        getNetworks()
    }

    fun setDebugMode(enabled: Boolean) {
        // Repeated calls with the same value neither log nor notify adapters.
        if (isDebugMode == enabled) return
        Log.w("CAS", "Native debug mode changed to $enabled")
        isDebugMode = enabled
        TaskScheduler.post {
            notifyDebugModeChanged(enabled)
        }
    }

    private fun notifyDebugModeChanged(enabled: Boolean) {
        networks?.forEach {
            try {
                // Adapters that are not yet initialized are skipped, and one adapter throwing does
                // not stop the rest.
                if (it.value.isInitialized()) it.value.onDebugModeChanged(enabled)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Build bidding request ${it.value.net}:${e.javaClass.name}", e)
            }
        }
    }

    fun hasNetwork(net: String): Boolean {
        // Unlike getNetwork, this does not build the map, so it returns false before the first
        // getNetworks call.
        return networks?.get(net) != null
    }

    @WorkerThread
    fun getNetwork(net: String): MediationNetwork? {
        return getNetworks()[net]
    }

    fun getSetting(key: String): String? {
        return try {
            extras[key]
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * @param defaultValue false if production mode should be used by default.
     * @return Integration test mode.
     */
    fun isTestMode(context: Context, defaultValue: Boolean): Boolean {
        // The first call decides the mode and caches it; later calls return the cached value
        // whatever defaultValue they pass.
        testMode?.let { return it }
        testMode = defaultValue
        if (defaultValue) return true
        val deviceId = PriceFormatter.getDeviceId(context)
        if (deviceId == null) {
            Log.w("CAS", "Get device id failed")
            return false
        }
        // A match against the configured test device IDs turns test mode on; otherwise a message
        // built from this device's ID is logged.
        for (id in CAS.settings.getTestDeviceIds()) {
            if (deviceId == id) {
                Log.w("CAS", "Test ads mode is activated because your device is listed for testing.")
                testMode = true
                break
            }
        }
        return if (testMode == true) true else {
            Log.i("CAS", PriceFormatter.buildTestDeviceMessage(deviceId))
            false
        }
    }

    /**
     * One char per known network: '1' if its adapter was created, '0' otherwise.
     */
    @WorkerThread
    fun getNetworkMask(): String {
        val networks = getNetworks()
        val netArray = AdsRegistry.getNetworkKeys()
        val mask = CharArray(netArray.size)
        var index = 0
        netArray.forEach {
            // Example: keys [a, b, c] with only b created give "010".
            mask[index++] = if (networks[it] == null) '0' else '1'
        }
        return String(mask)
    }

    @WorkerThread
    fun getNetworks(): Map<String, MediationNetwork> {
        networks?.let { return it }
        // blockNets is a space-separated list of network keys read from the extras.
        val blockedNets = getSetting("blockNets")?.split(' ')
        val result = HashMap<String, MediationNetwork>()
        val names = AdsRegistry.getNetworkKeys()
        names.forEach {
            if (it.isEmpty()) return@forEach
            if (blockedNets?.contains(it) == true) {
                AdapterResult.toAdapterName(it)?.let { name ->
                    if (isDebugMode) Log.d("CAS", "Create [$name]: Network in black list")
                }
                return@forEach
            }
            val adapter = AdapterResult.create(it)
            // An adapter whose notifyLoaded or isFailed is true, or that yields no adapter, is
            // left out.
            if (adapter.notifyLoaded || adapter.isFailed) return@forEach
            // A null adapter also leaves the key out of the map.
            result[it] = adapter.adapter ?: return@forEach
        }
        if (isDebugMode) {
            val builder = StringBuilder("Create mediation:")
            result.forEach {
                val name = AdapterResult.toAdapterName(it.key) ?: return@forEach
                builder.append("\n - ").append(name).append(": ")
                try {
                    builder.append(it.value.getVersionAndVerify())
                } catch (_: Throwable) {
                }
            }
            Log.d("CAS", builder.toString())
        }
        // The map is cached as built and is not refreshed when extras change later.
        networks = result
        return result
    }

    fun dispatchMuteChange(inMute: Boolean) {
        // Notification is deferred by posting to TaskScheduler; adapters that are not yet
        // initialized are skipped.
        TaskScheduler.post {
            notifyMuteAdSoundsChanged(inMute)
        }
    }

    private fun notifyMuteAdSoundsChanged(inMute: Boolean) {
        networks?.forEach {
            try {
                if (it.value.isInitialized()) it.value.onMuteAdSoundsChanged(inMute)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Build bidding request ${it.value.net}:${e.javaClass.name}", e)
            }
        }
    }
}
