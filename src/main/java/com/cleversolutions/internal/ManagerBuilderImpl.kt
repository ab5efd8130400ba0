package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.InitializationListener

/**
 * The options an app gives to a new AdsManagerImpl. Placements are the flags of the enabled
 * types: 1 banner, 2 interstitial, 4 rewarded. The extra "settingsUrl" names the settings server.
 */
class ManagerBuilderImpl(
    private val managerId: String,
    private val context: Context,
    private val placements: Int = 7,
    private val testMode: Boolean = false,
    private val initListener: InitializationListener? = null,
    private val extras: Map<String, String> = emptyMap(),
    private val customTag: String = "",
    private val framework: String? = null,
    private val frameworkVersion: String? = null
) : ManagerBuilder {

    fun getManagerId(): String = managerId

    fun getPlacements(): Int = placements

    fun getInitListener(): InitializationListener? = initListener

    fun getContext(): Context? = context

    fun getTestMode(): Boolean = testMode

    fun getFramework(): String? = framework

    fun getFrameworkVersion(): String? = frameworkVersion

    override fun getCustomTag(): String = customTag

    override fun getExtras(): Map<String, String> = extras
}
