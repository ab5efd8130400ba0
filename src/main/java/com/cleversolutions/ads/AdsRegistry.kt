package com.cleversolutions.ads

/**
 * Known networks. A key K is created from class com.cleversolutions.adapters.KAdapter when present.
 */
object AdsRegistry {
    fun getNetworkKeys(): Array<String> = arrayOf(
        "Facebook", "AdMob", "AppLovin", "Fyber", "IronSource", "InMobi", "Chartboost", "Unity",
        "AdColony", "Vungle", "Mintegral", "myTarget", "Pangle", "Yandex", "PSVTarget", "HyprMX",
        "SuperAwesome", "Kidoz", "Tapjoy"
    )
}
