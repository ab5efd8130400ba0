/*
 * Forwards application activity resume and pause events to IronSource, skipping activities whose
 * class name lies under the SDK's own package. Any throwable from the check or from the SDK call
 * is logged under the "CAS" tag instead of escaping into lifecycle dispatch. All other lifecycle
 * hooks do nothing.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.ironsource.mediationsdk.IronSource

@Suppress("unused", "UNUSED_PARAMETER")
class IronSourceActivityCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            val className = activity.javaClass.name
            //ignore SDK Activities
            if (className.startsWith("com.ironsource.sdk.")) {
                return
            }
            IronSource.onResume(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "IronSource Activity lifecycle", e);
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            val className = activity.javaClass.name
            //ignore SDK Activities
            if (className.startsWith("com.ironsource.sdk.")) {
                return
            }
            IronSource.onPause(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "IronSource Activity lifecycle", e);
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
