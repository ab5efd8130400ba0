/*
 * Writes warnings to the Android log under the shared "CAS" tag.
 */
package com.cleversolutions.internal

import android.util.Log

internal object Logger {
    fun w(message: String) {
        Log.w("CAS", message)
    }
}
