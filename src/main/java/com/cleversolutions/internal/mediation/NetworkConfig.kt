package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.ParsedSettings
import org.json.JSONException
import w3.c

/**
 * Field names bind through the c annotation; defaults let missing keys deserialize.
 */
internal class NetworkConfig(
    @field:c("net") override val net: String = "",
    @field:c("label") val label: String = "",
    @field:c("settings") val settings: String = "",
    @field:c("lvl") val level: Int = 0,
) : AdData {

    /**
     * net "AdMob" with label "x" gives "AdMob_x".
     */
    override val fullName: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    override fun equals(other: Any?): Boolean {
        // Settings and level are ignored, so configs differing only there are equal.
        return other is NetworkConfig && net == other.net && label == other.label
    }

    override fun hashCode(): Int = 31 * net.hashCode() + label.hashCode()

    override fun toString(): String {
        return if (settings.isEmpty()) "$fullName with no data"
        else "$fullName with $settings"
    }

    /**
     * Malformed settings surface as JSONException.
     */
    @Throws(JSONException::class)
    override fun parseSettings(): ParsedSettings {
        return ParsedSettings(settings)
    }
}
