/*
 * Returns the low byte of an ARGB int: 0xFF123456 gives 0x56.
 */
package com.yandex.mobile.ads.impl

internal object BlueChannel : (Number) -> Int {

    override fun invoke(argb: Number): Int {
        return argb.toInt() and 0xFF
    }
}
