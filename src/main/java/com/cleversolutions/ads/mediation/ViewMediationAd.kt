/*
 * Specialises the mediation ad for ads shown as a view. Readiness additionally requires adView,
 * show errors are turned into load failures, and release scheduling and shown events are no-ops.
 * The chosen AdSize is kept together with a derived size type code, which the layout-param helpers
 * use to size the view.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean

abstract class ViewMediationAd(private var adaptive: Boolean) : BaseMediationAd() {

    constructor() : this(true)

    /**
     * Thread-safe flag set through setBusy; nothing in this class reads it.
     */
    val busy = AtomicBoolean(false)

    /**
     * -1 until setSize or updateSizeType maps the size; 0, 1 and 2 stand for banner, leaderboard
     * and medium rectangle.
     */
    private var sizeType = -1

    private var size = AdSize.BANNER

    override fun onReset() {}

    abstract val adView: View?

    open fun onViewReady() {}

    @MainThread
    open fun onPrepareShow() {
        onViewReady()
    }

    override fun onShow() {
    }

    /**
     * View ads report show errors as load failures with code 0 and the default -1f timeout.
     */
    override fun onShowError(error: String) {
        onAdFailedToLoad(error, 0)
    }

    override fun onAdShown() {}

    @WorkerThread
    open fun onViewDetached() {}

    override fun scheduleRelease() {}

    fun isAdaptive(): Boolean {
        return adaptive
    }

    fun setAdaptive(value: Boolean) {
        adaptive = value
    }

    fun getSize(): AdSize {
        return size
    }

    fun setSize(value: AdSize) {
        size = value
        updateSizeType()
    }

    fun getSizeType() = sizeType

    fun updateSizeType() {
        // Maps the standardised size, so any size that toStandardSize turns into a banner yields
        // 0; unmatched sizes yield -1.
        sizeType = when (size.toStandardSize()) {
            AdSize.BANNER -> 0
            AdSize.LEADERBOARD -> 1
            AdSize.MEDIUM_RECTANGLE -> 2
            else -> -1
        }
    }

    @MainThread
    open fun onShowFallback() {
        onShow()
    }

    @WorkerThread
    override fun isReady(): Boolean {
        return super.isReady() && adView != null
    }

    @MainThread
    protected override fun detachView(target: Any) {
        if (target is View) {
            (target.parent as? ViewGroup)?.run {
                // Removes adView, not the target itself, from the target's parent; when adView is
                // null the block returns without removing anything or logging.
                removeView(adView ?: return)
                logInfo("View removed from parent on Destroy")
            }
        }
    }

    fun createLayoutParams(): ViewGroup.LayoutParams {
        val context = getContext()
        // Heights over 250 are capped to the medium rectangle height; widths are used as given.
        return ViewGroup.LayoutParams(size.widthPixels(context),
            if (size.height > 250) AdSize.MEDIUM_RECTANGLE.heightPixels(context) else size.heightPixels(context))
    }

    fun createRelativeLayoutParams(): RelativeLayout.LayoutParams {
        val context = getContext()
        // Known size types use the standard size's dimensions instead of the stored size.
        val size = when (sizeType) {
            0 -> AdSize.BANNER
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> this.size
        }
        return RelativeLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context))
    }

    fun setBusy(value: Boolean) {
        busy.set(value)
    }
}
