/*
 * Rebuilds an ARGB int with the result of toColorComponent on a placed in bits 24–31, keeping the
 * red, green and blue bytes.
 */
package com.yandex.mobile.ads.impl

internal object SetAlphaChannel : (Number, Number) -> Int {

    override fun invoke(argb: Number, a: Number): Int {
        val c = argb.toInt()
        return a.toDouble().toColorComponent().shl(bitCount = 24) or
            ((c.shr(bitCount = 16) and 0xFF).shl(bitCount = 16) or
                ((c.shr(bitCount = 8) and 0xFF).shl(bitCount = 8) or (c and 0xFF)))
    }
}
