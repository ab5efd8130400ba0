/*
 * Describes one mediation provider entry read from config, binding fields by name through Gson's
 * SerializedName, and hands its raw settings string to ParsedSettings on request.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.AdData
import com.cleversolutions.ads.mediation.ParsedSettings
import com.google.gson.annotations.SerializedName
import org.json.JSONException

/**
 * Field names bind through SerializedName; defaults let missing keys deserialize.
 */
internal class NetworkConfig(
    @field:SerializedName("net") override val net: String = "",
    @field:SerializedName("label") val label: String = "",
    @field:SerializedName("settings") val settings: String = "",
    @field:SerializedName("lvl") val level: Int = 0,
) : AdData {

    /**
     * Example: net "X" with label "b" gives "X_b"; an empty label gives just "X".
     */
    override val fullName: String
        get() = if (label.isEmpty()) net else "${net}_$label"

    /**
     * Equality uses only net and label, so settings and level are ignored, and hashCode follows
     * the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        return other is NetworkConfig && net == other.net && label == other.label
    }

    override fun hashCode(): Int = 31 * net.hashCode() + label.hashCode()

    override fun toString(): String {
        return if (settings.isEmpty()) "$fullName with no data"
        else "$fullName with $settings"
    }

    @Throws(JSONException::class)
    override fun parseSettings(): ParsedSettings {
        return ParsedSettings(settings)
    }
}
