// Stand-in for the IronSource SDK: only the members the adapters call.
package com.ironsource.mediationsdk

/**
 * Banner size in dp.
 */
class ISBannerSize(val width: Int, val height: Int)
