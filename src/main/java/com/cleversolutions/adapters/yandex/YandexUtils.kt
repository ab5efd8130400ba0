/*
 * Shared helpers for the Yandex agents. They build an AdRequest from the global CAS targeting,
 * turn Yandex load errors into failure reports, and log impression payloads.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.BaseMediationAd
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

fun BaseMediationAd.createAdRequest(): AdRequest {
    val builder = AdRequest.Builder()

    val targeting = CAS.targeting
    // Age is sent only when positive. Gender 1 becomes "male", 2 becomes "female", and any other
    // value leaves gender unset.
    if (targeting.age > 0) {
        builder.setAge(targeting.age.toString())
    }
    if (targeting.gender == 1) builder.setGender("male")
    else if (targeting.gender == 2) builder.setGender("female")
    targeting.location?.let { builder.setLocation(it) }

    return builder.build()
}

fun BaseMediationAd.handleAdError(error: AdRequestError) {
    // Codes 2, 3 and 4 each get their own message and code. Any other error keeps its description
    // and uses code 0.
    when (error.code) {
        2 -> {
            onAdFailedToLoad(error.description, 6, 360f)
        }
        3 -> {
            onAdFailedToLoad("No connection", 2, 10f)
        }
        4 -> onAdFailedToLoad("No Fill", 3)
        else -> onAdFailedToLoad(error.description, 0)
    }
}

fun BaseMediationAd.reportImpressionData(impressionData: ImpressionData?) {
    if (impressionData == null) return
    logInfo(impressionData.rawData)
}
