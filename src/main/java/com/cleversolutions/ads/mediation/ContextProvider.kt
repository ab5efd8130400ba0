/*
 * Exposes an optional context and activity; the non-null getters throw ActivityNotFoundException
 * when either is absent, and application prefers the context when it is an Application.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context

interface ContextProvider {

    val contextOrNull: Context?
    val activityOrNull: Activity?

    val application: Application
        get() = (getContext() as? Application) ?: getActivity().application

    fun getContext(): Context = contextOrNull ?: throw ActivityNotFoundException()

    fun getActivity(): Activity = activityOrNull ?: throw ActivityNotFoundException()

}
