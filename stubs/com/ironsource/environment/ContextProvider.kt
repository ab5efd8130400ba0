// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.environment

import android.app.Activity

/**
 * Holds the activity the SDK shows its ads over.
 */
class ContextProvider private constructor() {

    private var activity: Activity? = null

    fun updateActivity(activity: Activity) {
        this.activity = activity
    }

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun getInstance(): ContextProvider = instance
    }
}
