// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener

/**
 * Demand-only banner view; a click on it is reported for the instance it was loaded with.
 */
class ISDemandOnlyBannerLayout(val activity: Activity, val size: ISBannerSize) : FrameLayout(activity) {

    internal var listener: ISDemandOnlyBannerListener? = null
    internal var instanceId: String? = null

    init {
        setOnClickListener { listener?.onBannerAdClicked(instanceId) }
    }

    fun setBannerDemandOnlyListener(listener: ISDemandOnlyBannerListener) {
        this.listener = listener
    }
}
