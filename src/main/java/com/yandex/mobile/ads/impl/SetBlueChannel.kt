/*
 * Rebuilds an ARGB int, keeping the alpha, red and green bytes, with the result of
 * toColorComponent on b ORed unshifted into the low byte.
 */
package com.yandex.mobile.ads.impl

internal object SetBlueChannel : (Number, Number) -> Int {

    override fun invoke(argb: Number, b: Number): Int {
        val c = argb.toInt()
        return c.ushr(bitCount = 24).shl(bitCount = 24) or ((c.shr(bitCount = 16) and 0xFF).shl(bitCount = 16) or
            ((c.shr(bitCount = 8) and 0xFF).shl(bitCount = 8) or b.toDouble().toColorComponent()))
    }
}
