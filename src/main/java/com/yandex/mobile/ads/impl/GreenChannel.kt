/*
 * Returns bits 8–15 of an ARGB int: 0xFF123456 gives 0x34.
 */
package com.yandex.mobile.ads.impl

internal object GreenChannel : (Number) -> Int {

    override fun invoke(argb: Number): Int {
        return argb.toInt().shr(bitCount = 8) and 0xFF
    }
}
