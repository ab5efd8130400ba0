/*
 * Returns bits 16–23 of an ARGB int; the mask drops sign bits left by shr.
 */
package com.yandex.mobile.ads.impl

internal object RedChannel : (Number) -> Int {

    override fun invoke(argb: Number): Int {
        return argb.toInt().shr(bitCount = 16) and 0xFF
    }
}
