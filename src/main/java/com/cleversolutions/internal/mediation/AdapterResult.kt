/*
 * Creates mediation adapters by reflection from a network name and maps network names to adapter
 * names and short codes. create capitalizes the name, loads the matching adapter class and returns
 * the outcome as flags instead of throwing. The private constructor means instances come only from
 * create.
 */
package com.cleversolutions.internal.mediation

import android.util.Log
import com.cleversolutions.ads.mediation.MediationNetwork
import java.util.Locale

internal class AdapterResult private constructor(
    val notifyLoaded: Boolean,
    val isFailed: Boolean,
    val adapter: MediationNetwork?
) {

    companion object {

        @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
        private fun createAdapter(net: String): MediationNetwork? {
            // An English locale upper-cases just the first character the same way on every device,
            // so "unity" becomes "Unity".
            val className = net.capitalize(Locale.ENGLISH)

            // The adapter class needs a public no-argument constructor.
            val adapter = Class.forName("com.cleversolutions.adapters.${className}Adapter").newInstance()
            // A loaded class that is not a MediationNetwork gives null instead of a
            // ClassCastException.
            return adapter as? MediationNetwork
        }

        fun create(net: String): AdapterResult {
            // An empty name returns at once with notifyLoaded set, and no class lookup is
            // attempted.
            if (net.isEmpty()) {
                return AdapterResult(
                    notifyLoaded = true,
                    isFailed = true,
                    adapter = null
                )
            }

            var adapter: MediationNetwork? = null
            var isFailed = true

            // Missing-class errors leave isFailed true. Any other throwable is logged only in
            // debug mode, and the result then has isFailed false and a null adapter.
            try {
                adapter = createAdapter(net)
                isFailed = false
            } catch (error: NoClassDefFoundError) {
                // A class required by the adapter is missing
            } catch (error: ClassNotFoundException) {
                // Adapter class is missing
            } catch (error: Throwable) {
                if (MediationManager.isDebugMode()) {
                    Log.d("CAS", "Create [$net]: $error")
                }
                isFailed = false
            }

            return AdapterResult(
                notifyLoaded = false,
                isFailed = isFailed,
                adapter = adapter
            )
        }

        /**
         * Converting Network name into Official Adapter name
         */
        fun toAdapterName(net: String): String? {
            // Names without a mapping pass through unchanged.
            return when (net) {
                "Facebook" -> "AudienceNetwork"
                "AdMob" -> "GoogleAds"
                "Yandex" -> "YandexAds"
                "Unity" -> "UnityAds"
                "PSVTarget" -> "CrossPromo"
                "MAX", "FairBid" -> null
                else -> net
            }
        }

        fun toShortCode(net: String): String {
            // Unknown names give an empty string, never null.
            return when (net) {
                "Facebook" -> "FB"
                "AdMob" -> "AM"
                "AppLovin" -> "AL"
                "Fyber" -> "F"
                "IronSource" -> "IS"
                "InMobi" -> "IM"
                "Chartboost" -> "CB"
                "Unity" -> "U"
                "AdColony" -> "AC"
                "Vungle" -> "V"
                "Mintegral" -> "MB"
                "myTarget" -> "MT"
                "Pangle" -> "Pa"
                "Yandex" -> "Ya"
                "PSVTarget" -> "P"
                "HyprMX" -> "HMX"
                "SuperAwesome" -> "SuA"
                "Kidoz" -> "K"
                "Tapjoy" -> "TJ"
                else -> ""
            }
        }
    }
}
