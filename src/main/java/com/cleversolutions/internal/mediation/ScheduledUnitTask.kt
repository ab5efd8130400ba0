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

    open fun schedule(unit: MediationUnit, delayMillis: Long) {
        unit.onTimerStarted()
        this.unit = WeakReference(unit)
        val networkSpeed = PriceFormatter.instance.getBaseDelay()
        val speedModifier = networkSpeed / delayMillis
        TaskScheduler.eventDispatcher.postDelayed(speedModifier, this)
    }

    override fun run() {
        handler = null
        unit?.get()?.onTimerElapsed()
        unit = null
    }

    override val isActive: Boolean
        get() = unit?.get() != null

    fun isOwnedBy(unit: MediationUnit): Boolean {
        val currentUnit = this.unit?.get()
        // A task without a live unit counts as owned by any unit.
        return currentUnit == null || currentUnit == unit
    }
}
