package com.yandex.mobile.ads.impl

import kotlin.math.roundToInt

/**
 * Channel value 0..1 as a colour byte, e.g. 0.5 gives 128; values outside are clamped to 0..255.
 */
internal fun Double.toColorComponent(): Int = (this * 255).roundToInt().coerceIn(0, 255)
