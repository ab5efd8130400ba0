package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

internal object IronSourceAdHelper {

    /**
     * The one LevelPlay banner that may exist at a time.
     */
    var bannerReference: WeakReference<IronSourceBannerLayout>? = null

    fun bannerSize(agent: ViewMediationAd): ISBannerSize {
        val size = agent.getSize()
        return ISBannerSize(size.width, size.height)
    }

    /**
     * SDK code 509 (no ads to show) is No Fill, 520 (no internet) is No connection, any other
     * error keeps its message.
     */
    fun reportLoadError(agent: BaseMediationAd, error: IronSourceError?) {
        when (error?.errorCode) {
            509 -> agent.onAdFailedToLoad("No Fill", 3)
            520 -> agent.onAdFailedToLoad("No connection", 2)
            else -> agent.onAdFailedToLoad(error?.errorMessage ?: "Empty error", 0)
        }
    }
}
