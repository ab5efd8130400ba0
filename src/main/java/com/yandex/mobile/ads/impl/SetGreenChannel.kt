/*
 * Rebuilds an ARGB int, keeping the alpha, red and blue bytes, with the result of toColorComponent
 * on g shifted into bits 8–15.
 */
package com.yandex.mobile.ads.impl

internal object SetGreenChannel : (Number, Number) -> Int {

    override fun invoke(argb: Number, g: Number): Int {
        val c = argb.toInt()
        return c.ushr(bitCount = 24).shl(bitCount = 24) or ((c.shr(bitCount = 16) and 0xFF).shl(bitCount = 16) or
            (g.toDouble().toColorComponent().shl(bitCount = 8) or (c and 0xFF)))
    }
}
