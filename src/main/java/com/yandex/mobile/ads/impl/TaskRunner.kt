package com.yandex.mobile.ads.impl

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class TaskRunner(private val executor: ScheduledExecutorService) {

    /**
     * Runs [block] once as the task [name] on the executor, after [delayNanos].
     */
    fun execute(name: String, cancelable: Boolean, delayNanos: Long, block: () -> Unit) {
        val task = object : NamedTask(name, cancelable) {
            override fun runOnce(): Long {
                block()
                return -1L
            }
        }
        executor.schedule({ task.runOnce() }, delayNanos, TimeUnit.NANOSECONDS)
    }
}
