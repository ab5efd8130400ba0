package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * One SDK worker thread and the main thread. Posted work runs on the worker unless the name says
 * main.
 */
object TaskScheduler {
    private val workerThread = HandlerThread("CAS.Worker").apply { start() }
    private val worker = Handler(workerThread.looper)
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var context: Context? = null

    /**
     * Waterfalls waiting for a network connection.
     */
    private val waiting = LinkedHashSet<Runnable>()
    private var retryPosted = false
    private const val RETRY_DELAY = 5000L

    private val retryWaiting = Runnable {
        val tasks = synchronized(waiting) {
            retryPosted = false
            waiting.toList()
        }
        tasks.forEach { it.run() }
    }

    private fun isWorkerThread(): Boolean = Looper.myLooper() == workerThread.looper

    fun post(task: Runnable) {
        worker.post(task)
    }

    private val urgent = ConcurrentLinkedQueue<Runnable>()

    /**
     * Runs the task on the worker ahead of the normal posts; urgent tasks keep their call order.
     */
    fun postUrgent(task: Runnable) {
        urgent.add(task)
        worker.postAtFrontOfQueue { urgent.poll()?.run() }
    }

    /**
     * Posts the task to the worker after [delayMillis]; a [ScheduledTask] gets the handler, so its
     * cancel() removes it.
     */
    fun postDelayed(delayMillis: Long, task: Runnable) {
        if (task is ScheduledTask) task.handler = worker
        worker.postDelayed(task, delayMillis)
    }

    /**
     * Runs the task on the worker after [delayMillis]; the result cancels it.
     */
    fun runDelayed(delayMillis: Long, task: Runnable): ScheduledTask {
        val scheduled = DelayedTask(task)
        postDelayed(delayMillis, scheduled)
        return scheduled
    }

    /**
     * Runs the task now when on the worker, else posts it.
     */
    fun execute(task: Runnable) {
        if (isWorkerThread()) task.run()
        else post(task)
    }

    /**
     * Runs the task now when on the main thread, else posts it there.
     */
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run()
        else main.post(task)
    }

    /**
     * Runs the task on the main thread and waits for its result up to [timeoutMillis].
     * @throws java.util.concurrent.TimeoutException when the main thread did not answer in time
     */
    fun callOnMainThread(timeoutMillis: Long, task: Callable<Boolean>): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return task.call()
        val future = FutureTask(task)
        main.post(future)
        return future.get(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * @return true when on the worker; else posts the task there and returns false.
     */
    fun checkThreadOrPost(task: Runnable): Boolean {
        if (isWorkerThread()) return true
        post(task)
        return false
    }

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /**
     * True unless the active network is known to be down; without a context or the permission it
     * is true.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        return try {
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) {
            true
        }
    }

    /**
     * Registers a waterfall and runs it on the worker.
     */
    fun register(task: Runnable) {
        synchronized(waiting) { waiting.add(task) }
        post(task)
    }

    /**
     * @return true when the registered task may run now. Without a connection it returns false,
     * and the task stays registered and runs again later.
     */
    fun tryAcquire(task: Runnable): Boolean {
        synchronized(waiting) {
            if (isNetworkConnected()) {
                waiting.remove(task)
                return true
            }
            waiting.add(task)
            if (!retryPosted) {
                retryPosted = true
                postDelayed(RETRY_DELAY, retryWaiting)
            }
            return false
        }
    }

    private class DelayedTask(private var action: Runnable?) : ScheduledTask {
        override var handler: Handler? = null

        override val isActive: Boolean
            get() = action != null

        override fun cancel() {
            action = null
            handler?.removeCallbacks(this)
            handler = null
        }

        override fun run() {
            val task = action ?: return
            action = null
            handler = null
            task.run()
        }
    }
}
