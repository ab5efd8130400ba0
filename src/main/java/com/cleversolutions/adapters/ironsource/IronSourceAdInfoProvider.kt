package com.cleversolutions.adapters.ironsource

import com.cleversolutions.ads.mediation.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo

/**
 * A LevelPlay agent: the info of its loaded ad, and the data of the network that served it, set by
 * bidding.
 */
internal interface IronSourceAdInfoProvider {
    var adInfo: AdInfo?
    var data: AdData?
}
