// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions

/**
 * Shows a plain view in the container of the options, on the main looper: onRequestStart, onLoad,
 * then onShow with the impression data. A click on the view is reported. An empty placement id or
 * a missing container fails with onError. The stand-in shows each banner once: no refresh to stop.
 */
object Banner {
    private val handler = Handler(Looper.getMainLooper())
    private val views = HashMap<String, View>()
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    fun show(placementID: String, options: BannerOptions, activity: Activity?) {
        handler.post {
            val listener = listener ?: return@post
            listener.onRequestStart(placementID)
            val container = options.container
            if (placementID.isEmpty() || container == null) {
                listener.onError(placementID, BannerError(RequestFailure.CONFIGURATION_ERROR, "No placement or container"))
                return@post
            }
            val view = View(container.context)
            view.setOnClickListener { this.listener?.onClick(placementID) }
            container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            views[placementID] = view
            listener.onLoad(placementID)
            listener.onShow(placementID, standInImpression(placementID))
        }
    }

    fun stopRefresh(placementID: String) {
    }

    fun destroy(placementID: String) {
        handler.post {
            val view = views.remove(placementID) ?: return@post
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}
