package com.yandex.mobile.ads.impl

import java.io.IOException

internal class Stream(var writeWindow: Long) {
    var errorCode: ErrorCode? = null
    var errorException: IOException? = null

    /**
     * Bytes this stream may still send; a negative delta shrinks the window.
     */
    fun addBytesToWriteWindow(delta: Long) {
        writeWindow += delta
    }
}
