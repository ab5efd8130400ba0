package com.cleversolutions.ads

import android.content.Context

/**
 * Banner size in dp.
 */
data class AdSize(val width: Int, val height: Int) {

    /**
     * The largest standard size that fits in this one, or this size when none fits.
     */
    fun toStandardSize(): AdSize = when {
        height >= MEDIUM_RECTANGLE.height && width >= MEDIUM_RECTANGLE.width -> MEDIUM_RECTANGLE
        height >= LEADERBOARD.height && width >= LEADERBOARD.width -> LEADERBOARD
        height >= BANNER.height && width >= BANNER.width -> BANNER
        else -> this
    }

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    private fun toPixels(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
