/*
 * load builds the request URL on a worker thread and hands it to RequestTask, whose answer returns
 * through onResponse; each path ends in one applyRemoteConfig call, with the parsed config or
 * null. Only a successfully parsed body is written to ConfigStore, so a failed fetch leaves the
 * earlier cache in place.
 */
package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.AdsManagerImpl
import com.cleversolutions.internal.mediation.MediationManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Fetches the settings of a manager id from the settings server the app names in the builder
 * extra "settingsUrl", caches them and applies them. A failed fetch applies the config the
 * manager already has.
 */
internal class RemoteSettingsLoader(
    private val context: Context,
    private val manager: AdsManagerImpl,
    private val placements: Int,
    private val framework: String,
    private val frameworkVersion: String
) : RequestTask.Callback {

    @WorkerThread
    fun load() {
        // A missing or unparsable "settingsUrl" extra makes the whole chain null.
        val url = MediationManager.getSetting("settingsUrl")?.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("id", manager.getManagerId())
            ?.addQueryParameter("placements", placements.toString())
            ?.addQueryParameter("framework", framework)
            ?.addQueryParameter("frameworkVersion", frameworkVersion)
            ?.addQueryParameter("sdk", CAS.getSDKVersion())
            ?.addQueryParameter("networks", MediationManager.getNetworkMask())
            ?.build()
        if (url == null) {
            Log.e("CAS", "Remote settings not loaded: no valid settings URL in the \"settingsUrl\" extra")
            manager.applyRemoteConfig(null)
            return
        }
        RequestTask(Request.Builder().url(url), null, this).execute()
    }

    @WorkerThread
    override fun onResponse(response: RequestTask) {
        val json = response.json
        // A config is parsed only from a 200 response with no error and a JSON body; a 204, a 400
        // carrying JSON, or a parse failure all leave it null.
        val config = if (response.error == null && response.responseCode == 200 && json != null) {
            try {
                ConfigStore.gson.fromJson(json.toString(), AdsInternalConfig::class.java)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Parse remote settings:${e.javaClass.name}", e)
                null
            }
        } else null
        if (config == null) {
            Log.e("CAS", "Remote settings load failed [${response.responseCode}]: ${response.error ?: "Empty response"}")
        } else {
            // The raw JSON is cached, which stamps the save time that loadCached later compares
            // against its one-day limit.
            ConfigStore.save(context, manager.getManagerId(), json.toString())
        }
        manager.applyRemoteConfig(config)
    }
}
