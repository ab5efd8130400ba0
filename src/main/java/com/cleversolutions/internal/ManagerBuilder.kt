package com.cleversolutions.internal

/**
 * Options of a manager that reach the shared mediation state.
 */
interface ManagerBuilder {
    fun getCustomTag(): String

    /**
     * Extra settings by key, such as "blockNets" or "settingsUrl".
     */
    fun getExtras(): Map<String, String>
}
