package com.cleversolutions.ads

/**
 * Ad format. Each format has one bit in the enabled placements mask; None has no bit.
 */
enum class AdType(private val flag: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    Native(8),
    None(0);

    fun toFlag(): Int = flag
}
