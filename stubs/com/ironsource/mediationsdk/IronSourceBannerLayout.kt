// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

/**
 * LevelPlay banner view; a click on it is reported with the loaded ad's info.
 */
class IronSourceBannerLayout(activity: Activity, val size: ISBannerSize) : FrameLayout(activity) {

    internal var listener: LevelPlayBannerListener? = null
    internal var adInfo: AdInfo? = null

    var isDestroyed: Boolean = false
        internal set

    init {
        setOnClickListener { listener?.onAdClicked(adInfo) }
    }

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener) {
        this.listener = listener
    }
}
