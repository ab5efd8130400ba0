/*
 * Holds an HTTP/2 connection's streams by id, the peer settings last applied and the connection
 * error code. close takes the streams out under the connection lock, then marks each one under its
 * own lock, then closes the writer.
 */
package com.yandex.mobile.ads.impl

import java.io.IOException

internal class Connection(
    val connectionName: String,
    val writer: FrameWriter,
    private val taskRunner: TaskRunner
) {
    val streams = mutableMapOf<Int, Stream>()
    var peerSettings = Settings()
        private set
    var errorCode: ErrorCode? = null
        private set

    fun applyPeerSettings(settings: Settings) {
        peerSettings = settings
    }

    fun taskRunnerOf() = taskRunner

    /**
     * Keeps [connectionCode], fails every stream with [streamCode] and [cause], then closes the writer.
     */
    fun close(connectionCode: ErrorCode, streamCode: ErrorCode, cause: IOException) {
        val closed = synchronized(this) {
            errorCode = connectionCode
            // The copy is taken before clearing while the lock is still held, so later lookups
            // find no streams.
            streams.values.toTypedArray().also { streams.clear() }
        }
        for (stream in closed) {
            synchronized(stream) {
                stream.errorCode = streamCode
                stream.errorException = cause
            }
        }
        writer.close()
    }

    inner class ConnectionReader {
        val connection = this@Connection
    }
}
