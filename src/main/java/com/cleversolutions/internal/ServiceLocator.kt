package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.cleversolutions.ads.mediation.ContextProvider
import com.cleversolutions.internal.mediation.MediationManager
import java.lang.ref.WeakReference

/**
 * The one store of the app context. Activity callbacks keep the resumed activity (weakly) and
 * whether the app is paused.
 */
internal object ServiceLocator : ContextProvider, Application.ActivityLifecycleCallbacks {
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var activity: WeakReference<Activity>? = null
    @Volatile
    private var paused = false

    override val contextOrNull: Context?
        get() = appContext

    override val activityOrNull: Activity?
        get() = activity?.get()

    val contextProvider: ContextProvider
        get() = this

    /**
     * Registers the activity callbacks once per application; an Activity passed here counts as the
     * current one.
     */
    fun initialize(context: Context) {
        if (context is Activity) activity = WeakReference(context)
        val app = context.applicationContext ?: context
        if (app === appContext) return
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(this)
        appContext = app
        (app as? Application)?.registerActivityLifecycleCallbacks(this)
        // The app's other processes (a service's) start every SDK again: they get test ads only.
        if (Build.VERSION.SDK_INT >= 28 && Application.getProcessName() != app.packageName)
            MediationManager.initSecondProcess(app)
    }

    fun isAppPaused(): Boolean = paused

    /**
     * A config may come from a manager built with another context than the first one.
     */
    fun applyConfig(context: Context, config: AdsInternalConfig) {
        initialize(context)
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
        paused = false
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity == activityOrNull) paused = true
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity == activityOrNull) this.activity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
