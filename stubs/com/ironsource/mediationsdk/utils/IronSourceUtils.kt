// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk.utils

object IronSourceUtils {
    @JvmStatic
    fun getSDKVersion(): String = "8.0.0"
}
