package com.cleversolutions.basement

import android.os.Handler

/**
 * A pending delayed job; active until it runs or is cancelled.
 */
interface ScheduledTask : Runnable {
    /**
     * Set by whatever posts the task, so [cancel] can remove it.
     */
    var handler: Handler?
    val isActive: Boolean
    fun cancel()
}
