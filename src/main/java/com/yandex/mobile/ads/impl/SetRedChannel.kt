/*
 * Rebuilds an ARGB int, keeping the alpha, green and blue bytes, with the result of
 * toColorComponent on r shifted into bits 16–23.
 */
package com.yandex.mobile.ads.impl

internal object SetRedChannel : (Number, Number) -> Int {

    override fun invoke(argb: Number, r: Number): Int {
        val c = argb.toInt()
        return c.ushr(bitCount = 24).shl(bitCount = 24) or (r.toDouble().toColorComponent().shl(bitCount = 16) or
            ((c.shr(bitCount = 8) and 0xFF).shl(bitCount = 8) or (c and 0xFF)))
    }
}
