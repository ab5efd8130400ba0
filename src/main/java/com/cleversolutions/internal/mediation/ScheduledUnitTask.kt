package com.cleversolutions.internal.mediation

import android.os.Handler
import com.cleversolutions.basement.ScheduledTask
import com.cleversolutions.basement.TaskScheduler
import com.cleversolutions.internal.PriceFormatter
import java.lang.ref.WeakReference

/**
 * Holds its unit only weakly, so a pending timer does not keep the unit alive. Once the unit is
 * collected, run does nothing and isActive is false.
 */
internal open class ScheduledUnitTask : ScheduledTask {
    private var unit: WeakReference<MediationUnit>? = null
    override var handler: Handler? = null

    override fun cancel() {
        unit = null
        handler?.removeCallbacks(this)
        handler = null
    }

    /**
     * Begins the unit's request and times it out after [delaySeconds] scaled by the network
     * speed: 5 at a base of 10000 ms gives 5000 ms, as the retry delays of AdController.
     */
    open fun schedule(unit: MediationUnit, delaySeconds: Long) {
        this.unit = WeakReference(unit)
        val networkSpeed = PriceFormatter.getRetryDelayBase()
        // TaskScheduler sets this task's handler, so cancel() can remove the post. Posted before
        // the request, so a result reported at once can still cancel it.
        TaskScheduler.postDelayed(networkSpeed / 10L * delaySeconds, this)
        unit.onRequest()
    }

    override fun run() {
        // Cleared before the timeout runs, because its callback may schedule the next unit here.
        val unit = unit?.get()
        this.unit = null
        handler = null
        if (unit?.getStatus() == 2) unit.onRequestTimeout()
    }

    override val isActive: Boolean
        get() = unit?.get() != null

    fun isOwnedBy(unit: MediationUnit): Boolean {
        val currentUnit = this.unit?.get()
        // A task without a live unit counts as owned by any unit.
        return currentUnit == null || currentUnit == unit
    }
}
