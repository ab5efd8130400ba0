/*
 * Wraps the same fallback content as a banner agent. The view is built once at construction and
 * given layout params of the AdSize in pixels, centred in a FrameLayout parent. The size is also
 * recorded on the agent through setSize.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.cleversolutions.internal.mediation.NetworkConfig
import com.cleversolutions.internal.mediation.Waterfall

/**
 * The app's own ad as a banner of the container's size; a tap opens the destination URL.
 */
internal class LastPageBannerView(
    context: Context,
    content: LastPageAdContent,
    waterfall: Waterfall,
    size: AdSize
) : ViewMediationAd() {
    /**
     * Assigned once in init, so the agent keeps the same view for its whole life.
     */
    override val adView: View

    init {
        initAgent(AdType.Banner, waterfall, 0.0, NetworkConfig("LastPage"))
        setSize(size)
        adView = buildLastPageView(context, content, 14f)
        adView.layoutParams = FrameLayout.LayoutParams(
            size.widthPixels(context), size.heightPixels(context), Gravity.CENTER
        )
        // Clicks report to the agent before the URL opens. The banner has no close control.
        adView.setOnClickListener {
            onAdClicked()
            openLastPageUrl(context, content.destinationURL)
        }
    }
}
