package com.cleversolutions.internal.bidding

import android.content.Context
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingAgent
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.mediation.ScheduledUnitTask
import java.lang.ref.WeakReference

/**
 * One bidding round: every unit free to bid is asked for a bid with a timeout; the round ends
 * when each has answered, failed or timed out.
 */
internal class BiddingFlow(manager: BiddingManager, private val context: Context) : Runnable {
    val managerRef = WeakReference(manager)
    private val waiting = HashMap<BiddingAgent, ScheduledUnitTask>()

    @WorkerThread
    override fun run() {
        val manager = managerRef.get() ?: return
        val floor = manager.controller?.requestFloor ?: 0.0
        val units = manager.bidItems.filter { it.isActive() && !it.hasValidBid() }
        for (unit in units) {
            // Registered before the request, so an answer given at once still ends the round.
            waiting[unit] = ScheduledUnitTask()
        }
        for (unit in units) {
            try {
                waiting[unit]?.schedule(unit, 5L)
                unit.requestBid(BidRequest(context, CAS.settings, PriceFormatter.formatPrice(floor)))
            } catch (e: Throwable) {
                manager.logFailure("Request bid failed: $e", unit.networkName)
                unit.startTimer(-1L, 3)
                handleExpiredBid(unit)
            }
        }
        if (units.isEmpty()) manager.onRequestTaskFinished(this)
    }

    /**
     * A unit bid: its price becomes the floor the waterfall must beat.
     */
    @WorkerThread
    fun checkBidActual(unit: BiddingAgent) {
        if (unit.hasValidBid()) managerRef.get()?.controller?.applyFloor(unit.getPrice(), false)
        finish(unit)
    }

    /**
     * A unit failed or timed out.
     */
    @WorkerThread
    fun handleExpiredBid(unit: BiddingAgent) {
        finish(unit)
    }

    private fun finish(unit: BiddingAgent) {
        val timer = waiting.remove(unit) ?: return
        timer.cancel()
        if (waiting.isEmpty()) managerRef.get()?.onRequestTaskFinished(this)
    }
}
