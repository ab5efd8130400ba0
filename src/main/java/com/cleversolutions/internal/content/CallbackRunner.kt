/*
 * AdEvent codes choose which AdCallback methods a CallbackRunner calls. schedule stores a code and
 * payload and posts the runner through TaskScheduler, and run later dispatches them to the
 * callback. Each runner holds one event, so calling schedule again before it runs overwrites the
 * first event. The two combined codes expand into two calls, in order.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.basement.TaskScheduler

internal object AdEvent {
    const val CLICKED = 0
    const val COMPLETED = 1
    const val CLOSED = 2
    const val SHOW_FAILED = 3
    const val SHOW_FAILED_AND_CLOSED = 4
    const val SHOWN = 5
    const val COMPLETED_AND_CLOSED = 6
}

internal class CallbackRunner(private val callback: AdCallback?) : Runnable {
    private var code = -1
    private var payload: Any = Unit

    fun schedule(code: Int, payload: Any) {
        this.code = code
        this.payload = payload
        // With a null callback nothing is posted.
        if (callback != null) {
            TaskScheduler.post(this)
        }
    }

    private fun dispatch(callback: AdCallback, code: Int, payload: Any) {
        try {
            // A code with no branch, such as the initial -1, does nothing.
            when (code) {
                AdEvent.CLOSED -> callback.onClosed()
                AdEvent.CLICKED -> callback.onClicked()
                AdEvent.COMPLETED -> callback.onComplete()
                // The payload must be an AdAgent for SHOWN and a String for SHOW_FAILED. A wrong
                // type makes the cast throw, and the catch below logs it.
                AdEvent.SHOWN -> callback.onShown(payload as AdAgent)
                AdEvent.SHOW_FAILED -> callback.onShowFailed(payload as String)
                // Each nested dispatch has its own try. If onShowFailed throws, it is logged and
                // onClosed still runs.
                AdEvent.SHOW_FAILED_AND_CLOSED -> {
                    dispatch(callback, AdEvent.SHOW_FAILED, payload)
                    dispatch(callback, AdEvent.CLOSED, payload)
                }
                AdEvent.COMPLETED_AND_CLOSED -> {
                    dispatch(callback, AdEvent.COMPLETED, payload)
                    dispatch(callback, AdEvent.CLOSED, payload)
                }
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Catch Callback: $code:${t.javaClass.name}", t)
        }
    }

    override fun run() {
        this.callback?.let { callback ->
            dispatch(callback, code, payload)
        }
    }
}
