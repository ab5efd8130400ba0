/*
 * Applies new peer settings to a connection. While holding the writer lock and then the connection
 * lock, it merges or replaces the stored peer settings, works out how much the initial window size
 * changed, stores the result, schedules an acknowledgement task and writes the settings through
 * the writer. After both locks are released, each stream captured during the update has its write
 * window adjusted by that delta.
 */
package com.yandex.mobile.ads.impl

import java.io.IOException

internal class ApplySettingsTask(
    name: String,
    cancelable: Boolean,
    val connectionReader: Connection.ConnectionReader,
    val clearSettings: Boolean,
    val settings: Settings
) : NamedTask(name, cancelable) {

    override fun runOnce(): Long {
        var peerSettings: Settings
        var newPeerSettings = settings
        var delta = 0L
        var streamsToNotify: Array<Stream> = arrayOf()

        // The writer lock is taken before the connection lock and held through the settings write,
        // so other code that locks the writer waits until the new settings are sent.
        synchronized(connectionReader.connection.writer) {
            synchronized(connectionReader.connection) {
                peerSettings = connectionReader.connection.peerSettings
                if (!clearSettings) { // Expand default to include values from the current peer settings.
                    newPeerSettings = Settings()
                    newPeerSettings.merge(peerSettings)
                    newPeerSettings.merge(settings)
                }
                // Example: a peer window of 65535 raised to 131070 gives a delta of 65535; a
                // smaller new size makes the delta negative.
                delta = newPeerSettings.initialWindowSize.toLong() - peerSettings.initialWindowSize
                if (delta != 0L && connectionReader.connection.streams.isNotEmpty()) {
                    // The streams are copied into an array so they can be updated after the
                    // connection lock is released.
                    streamsToNotify = connectionReader.connection.streams.values.toTypedArray()
                }
                connectionReader.connection.applyPeerSettings(newPeerSettings)
                // The acknowledgement runs as a separate zero-delay task named after the
                // connection, not inline.
                connectionReader.connection.taskRunnerOf().execute(
                    name = "${connectionReader.connection.connectionName} onSettings",
                    cancelable = true,
                    delayNanos = 0L
                ) {
                    AckSettingsTask(connectionReader.connection, newPeerSettings).runOnce()
                }
            }
            try {
                connectionReader.connection.writer.applySettings(newPeerSettings)
            } catch (e: IOException) {
                // A failed settings write closes the connection with PROTOCOL_ERROR for both codes
                // and passes the IOException along.
                connectionReader.connection.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
            }
        }
        // Each stream is locked only while its window changes; the array is empty when the delta
        // is zero or there were no streams.
        for (stream in streamsToNotify) {
            synchronized(stream) {
                stream.addBytesToWriteWindow(delta)
            }
        }
        return -1L
    }
}
