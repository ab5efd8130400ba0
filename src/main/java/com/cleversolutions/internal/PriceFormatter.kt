package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.Locale

/**
 * Texts and timings shared by the controllers.
 */
internal object PriceFormatter {

    /**
     * A tenth of this per step: automatic retries wait 1000, 2000, 3000 ms ..., a load times out
     * after 5 steps.
     */
    fun getRetryDelayBase(): Long = 10000L

    fun getErrorMessage(code: Int): String {
        return when (code) {
            2 -> "No internet connection detected"
            3, 1001 -> "No Fill"
            6 -> "Invalid configuration"
            1002 -> "Manager is disabled"
            1004 -> "Reached cap for user"
            2001 -> "Interval between impressions has not yet passed"
            2002 -> "Another fullscreen ad is already displayed"
            2003 -> "Application is paused"
            else -> "Internal error"
        }
    }

    /**
     * Four decimals, dot separator: 1.5 gives "1.5000".
     */
    fun formatPrice(v: Double): String {
        return String.format(Locale.US, "%.4f", v)
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Throwable) {
            null
        }
    }

    fun buildTestDeviceMessage(id: String): String {
        return "To get test ads on this device, add \"$id\" to the test device ids of CAS.settings."
    }
}
