package com.yandex.mobile.ads.impl

/**
 * HTTP/2 settings by id (1..6), with a mask of the ids that are set.
 */
internal class Settings {
    private var set = 0
    private val values = IntArray(COUNT)

    val initialWindowSize: Int
        get() = if (isSet(INITIAL_WINDOW_SIZE)) values[INITIAL_WINDOW_SIZE] else DEFAULT_INITIAL_WINDOW_SIZE

    fun isSet(id: Int) = set and (1 shl id) != 0

    operator fun get(id: Int) = values[id]

    operator fun set(id: Int, value: Int) {
        set = set or (1 shl id)
        values[id] = value
    }

    /**
     * Copies each value set in [other] over this one.
     */
    fun merge(other: Settings) {
        for (id in 0 until COUNT) if (other.isSet(id)) set(id, other[id])
    }

    companion object {
        const val INITIAL_WINDOW_SIZE = 4
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
        const val COUNT = 7
    }
}
