package com.cleversolutions.ads.mediation

import org.json.JSONException

/**
 * Config of one network unit.
 */
interface AdData {
    /**
     * Network name, the registry key of its adapter.
     */
    val net: String

    /**
     * "net_label", or net alone without a label.
     */
    val fullName: String

    /**
     * Ad markup the unit carries from a bid.
     */
    val adm: String?
        get() = null

    @Throws(JSONException::class)
    fun parseSettings(): ParsedSettings
}
