package com.yandex.mobile.ads.impl

/**
 * A task a [TaskRunner] runs; runOnce returns -1 when it is done.
 */
internal abstract class NamedTask(val name: String, val cancelable: Boolean) {

    abstract fun runOnce(): Long

    override fun toString() = name
}
