// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): only the members the adapters call. No ad server.
package com.yandex.mobile.ads.common

/**
 * A failed load: code 2 is an invalid request (such as an empty ad unit id), 3 no connection, 4 no fill.
 */
class AdRequestError(val code: Int, val description: String)
