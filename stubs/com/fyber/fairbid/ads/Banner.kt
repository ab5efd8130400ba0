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
 * a missing container fails with onError. A shown banner refreshes every 60 s (a new onShow) until
 * stopRefresh or destroy.
 */
object Banner {
    private const val REFRESH_MILLIS = 60000L
    private val handler = Handler(Looper.getMainLooper())
    private val views = HashMap<String, View>()
    private val refreshes = HashMap<String, Runnable>()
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
            val refresh = object : Runnable {
                override fun run() {
                    this@Banner.listener?.onShow(placementID, standInImpression(placementID))
                    handler.postDelayed(this, REFRESH_MILLIS)
                }
            }
            refreshes.put(placementID, refresh)?.let { handler.removeCallbacks(it) }
            handler.postDelayed(refresh, REFRESH_MILLIS)
        }
    }

    fun stopRefresh(placementID: String) {
        handler.post { refreshes.remove(placementID)?.let { handler.removeCallbacks(it) } }
    }

    fun destroy(placementID: String) {
        stopRefresh(placementID)
        handler.post {
            val view = views.remove(placementID) ?: return@post
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}
