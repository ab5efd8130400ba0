package com.cleversolutions.internal.mediation

import android.os.SystemClock

/**
 * Load state of one requestable unit (a network agent or a bidding unit).
 * Status: 1 idle, 2 request in progress, 0 loaded, 3 failed and blocked by its timer,
 * 4 timed out (a late result may still move it to 0 or 3).
 */
abstract class MediationUnit {
    private var status = 1
    private var requestedAt = 0L

    /**
     * While the clock is below this time the unit is not requested again.
     */
    private var blockedUntil = 0L

    fun getStatus(): Int = status

    fun setStatus(value: Int) {
        status = value
    }

    /**
     * Begins a request: status 2 and the elapsed clock restarts.
     */
    open fun onRequest() {
        status = 2
        blockedUntil = 0L
        requestedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Milliseconds since the last [onRequest].
     */
    fun getElapsedMillis(): Long = SystemClock.elapsedRealtime() - requestedAt

    open fun onRequestSuccess() {
        status = 0
        blockedUntil = 0L
    }

    /**
     * Sets [state] and blocks new requests for [timeout] ms: 0 blocks nothing, a negative
     * timeout takes the default penalty.
     */
    open fun startTimer(timeout: Long, state: Int) {
        status = state
        blockedUntil = SystemClock.elapsedRealtime() + if (timeout < 0L) DEFAULT_PENALTY else timeout
    }

    /**
     * The request took too long: status 4, blocked for the default penalty unless a late
     * result arrives.
     */
    open fun onRequestTimeout() {
        status = 4
        blockedUntil = SystemClock.elapsedRealtime() + DEFAULT_PENALTY
    }

    /**
     * True when the unit may be requested: no request in progress and no penalty pending.
     */
    fun isActive(): Boolean = status != 2 && SystemClock.elapsedRealtime() >= blockedUntil

    /**
     * Drops a pending penalty so the unit may be requested again.
     */
    fun activate() {
        blockedUntil = 0L
    }

    private companion object {
        const val DEFAULT_PENALTY = 30000L
    }
}
