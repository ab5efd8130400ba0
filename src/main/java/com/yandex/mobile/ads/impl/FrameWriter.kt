package com.yandex.mobile.ads.impl

import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Writes HTTP/2 SETTINGS frames: 24-bit length, type 4, flags, stream 0; an ACK has no payload.
 */
internal class FrameWriter(output: OutputStream) {
    private val sink = DataOutputStream(output)
    private var closed = false
    var maxFrameSize = 16384
        private set

    /**
     * Takes the peer's max frame size (id 5) for the frames written from now on.
     * @throws IOException when the writer is closed
     */
    @Synchronized
    fun applySettings(settings: Settings) {
        if (closed) throw IOException("closed")
        if (settings.isSet(5)) maxFrameSize = settings[5]
    }

    @Synchronized
    fun ackSettings() {
        settingsHeader(0, FLAG_ACK)
        sink.flush()
    }

    @Synchronized
    fun close() {
        closed = true
        sink.close()
    }

    private fun settingsHeader(length: Int, flags: Int) {
        sink.writeByte(length ushr 16)
        sink.writeShort(length)
        sink.writeByte(TYPE_SETTINGS)
        sink.writeByte(flags)
        sink.writeInt(0)
    }

    companion object {
        const val TYPE_SETTINGS = 4
        const val FLAG_ACK = 1
    }
}
