package com.cleversolutions.adapters

import com.cleversolutions.adapters.yandex.YandexBannerAgent
import com.cleversolutions.adapters.yandex.YandexInterstitialAgent
import com.cleversolutions.adapters.yandex.YandexRewardedAgent
import com.cleversolutions.ads.AdSize2
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.ads.mediation.MissingIdException
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.yandex.mobile.ads.common.MobileAds

/**
 * Yandex network: agents by the ad unit IDs in the unit settings ("banner_id", "inter_id",
 * "reward_id").
 */
class YandexAdapter : MediationNetwork("Yandex") {

    override fun getVersionAndVerify(): String = MobileAds.getLibraryVersion()

    override val requiredVersion: String
        get() = "7.0.0"

    override fun initMain() {
        MobileAds.initialize(getContextService().getContext()) { onInitialized(true, "") }
    }

    private fun getAdUnitId(info: AdData, key: String): String {
        val id = info.parseSettings().optString(key)
        if (id.isEmpty()) throw MissingIdException(key)
        return id
    }

    override fun initBanner(info: AdData, size: AdSize2): ViewMediationAd {
        return YandexBannerAgent(getAdUnitId(info, "banner_id"))
    }

    override fun initInterstitial(info: AdData): BaseMediationAd {
        return YandexInterstitialAgent(getAdUnitId(info, "inter_id"))
    }

    override fun initRewarded(info: AdData): BaseMediationAd {
        return YandexRewardedAgent(getAdUnitId(info, "reward_id"))
    }
}
