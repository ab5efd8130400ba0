// Stand-in for the FairBid SDK (com.fyber.fairbid): only the members the adapters call. No ad server.
package com.fyber.fairbid.ads.banner

import android.view.ViewGroup

/**
 * Where Banner.show puts the banner view.
 */
class BannerOptions {
    var container: ViewGroup? = null
        private set

    fun placeInContainer(container: ViewGroup): BannerOptions {
        this.container = container
        return this
    }
}
