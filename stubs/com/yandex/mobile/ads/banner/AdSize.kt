// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.banner

/**
 * Banner size in dp.
 */
class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun flexibleSize(width: Int, height: Int) = AdSize(width, height)
    }
}
