/*
 * Connects the Yandex Mobile Ads SDK to the mediation: initMain starts the SDK with the app
 * context and reports success from the SDK's completion callback. Each format builds its agent
 * from the ad unit ID that getRequiredId reads under its own key.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.yandex.YandexBannerAgent
import com.cleversolutions.adapters.yandex.YandexInterstitialAgent
import com.cleversolutions.adapters.yandex.YandexRewardedAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.cleversolutions.ads.mediation.MediationNetwork
import com.cleversolutions.ads.mediation.ViewMediationAd
import com.yandex.mobile.ads.common.MobileAds

/**
 * Yandex network: agents by the ad unit IDs in the unit settings ("banner_id", "inter_id",
 * "reward_id").
 */
class YandexAdapter : MediationNetwork("Yandex") {

    override fun getVersionAndVerify(): String = MobileAds.getLibraryVersion()

    /**
     * The lowest SDK version accepted; getVersionAndVerify reports the installed library's
     * version.
     */
    override val requiredVersion: String
        get() = "7.0.0"

    override fun initMain() {
        // onInitialized runs only when the SDK calls back, and only with success.
        MobileAds.initialize(getContextService().getContext()) { onInitialized(true, "") }
    }

    override fun initBanner(info: AdData, size: AdSize): ViewMediationAd {
        return YandexBannerAgent(getRequiredId(info, "banner_id"))
    }

    override fun initInterstitial(info: AdData): BaseMediationAd {
        return YandexInterstitialAgent(getRequiredId(info, "inter_id"))
    }

    override fun initRewarded(info: AdData): BaseMediationAd {
        return YandexRewardedAgent(getRequiredId(info, "reward_id"))
    }
}
