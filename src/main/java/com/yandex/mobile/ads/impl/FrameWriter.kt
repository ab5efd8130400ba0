package com.yandex.mobile.ads.impl

import java.io.DataOutputStream
import java.io.OutputStream

/**
 * Writes HTTP/2 SETTINGS frames: 24-bit length, type 4, flags, stream 0, then 6 bytes (id, value) a setting.
 */
internal class FrameWriter(output: OutputStream) {
    private val sink = DataOutputStream(output)

    @Synchronized
    fun applySettings(settings: Settings) {
        val ids = (0 until Settings.COUNT).filter { settings.isSet(it) }
        settingsHeader(ids.size * 6, 0)
        for (id in ids) {
            sink.writeShort(id)
            sink.writeInt(settings[id])
        }
        sink.flush()
    }

    @Synchronized
    fun ackSettings() {
        settingsHeader(0, FLAG_ACK)
        sink.flush()
    }

    @Synchronized
    fun close() = sink.close()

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
