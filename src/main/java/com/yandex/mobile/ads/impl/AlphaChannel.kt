/*
 * Returns bits 24–31 of an ARGB int; ushr keeps it in 0..255.
 */
package com.yandex.mobile.ads.impl

internal object AlphaChannel : (Number) -> Int {

    override fun invoke(argb: Number): Int {
        return argb.toInt().ushr(bitCount = 24)
    }
}
