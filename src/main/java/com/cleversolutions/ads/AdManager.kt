/*
 * One manager's contract: per-format enable, readiness and placement queries, reload and show
 * calls that take an Activity and an optional AdCallback, and load and fullscreen listeners kept
 * in CallbackLists.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.basement.CallbackList

/**
 * Ad manager of one manager id: loads and shows interstitial, rewarded and banner ads.
 */
interface AdManager {
    fun getManagerId(): String
    fun getPlacementId(type: AdType): String
    fun isEnabled(type: AdType): Boolean
    fun isReady(type: AdType): Boolean
    fun isTestMode(): Boolean
    fun getAdLoadCallbacks(): CallbackList<AdLoadCallback>
    fun getFullscreenListeners(): CallbackList<FullscreenListener>
    fun getDefaultBannerSize(): AdSize
    /**
     * The app's own ad shown when no network fills; nullable.
     */
    fun getLastPageAdContent(): LastPageAdContent?
    fun setLastPageAdContent(content: LastPageAdContent?)
    fun setAdCallback(callback: AdCallback)
    /**
     * Toggles processing of one format, keyed by AdType.
     */
    fun setUserProcessingEnabled(type: AdType, enable: Boolean)
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun reloadInterstitial()
    fun showRewarded(activity: Activity, callback: AdCallback?)
    fun reloadRewarded()
    fun destroyBanners()
}
