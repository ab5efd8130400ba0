/*
 * Checks the packed ARGB channel getters and setters, and how ApplySettingsTask merges new peer
 * settings into a connection. The helper gives a connection two open streams and runs one task on
 * a single-thread executor. It then waits for that executor to drain, and each test reads the
 * settings, windows, error codes and bytes written.
 */
package com.yandex.mobile.ads.impl

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImplTest {
    private val streams = listOf(Stream(65535L), Stream(65535L))

    @Test
    fun channelsGetAndSet() {
        // Each getter takes one byte of the packed value, alpha highest: 0x11223344 gives 0x11,
        // 0x22, 0x33 and 0x44.
        assertEquals(listOf(0x11, 0x22, 0x33, 0x44),
            listOf(AlphaChannel, RedChannel, GreenChannel, BlueChannel).map { it(0x11223344) })
        assertEquals(255, AlphaChannel(0xFF000000L))
        assertEquals(0x00223344, SetAlphaChannel(0x11223344, 0))
        // The setters take a fraction of full scale: 1.0 gives 0xFF, 0.5 gives 0x80, and 2.0 is
        // expected to stay at 0xFF.
        assertEquals(0x11FF3344, SetRedChannel(0x11223344, 1.0))
        assertEquals(0x11228044, SetGreenChannel(0x11223344, 0.5))
        assertEquals(0xFF0000FF.toInt(), SetBlueChannel(0xFF000000L, 2.0))
    }

    /** Peer had max frame size 24576; new settings raise the initial window 65535 -> 131070. */
    private fun applySettings(writer: FrameWriter, clearSettings: Boolean): Connection {
        val executor = Executors.newSingleThreadScheduledExecutor()
        val connection = Connection("c1", writer, TaskRunner(executor))
        streams.forEachIndexed { i, stream -> connection.streams[i * 2 + 1] = stream }
        // Id 5 is not in the new settings, so it shows whether an old value survives the merge.
        connection.peerSettings[5] = 24576
        val settings = Settings()
        settings[Settings.INITIAL_WINDOW_SIZE] = 131070
        ApplySettingsTask("c1 settings", true, connection.ConnectionReader(), clearSettings, settings).runOnce()
        // Shutting down and then awaiting lets work the task queued on the executor finish before
        // the asserts read state.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        return connection
    }

    @Test
    fun settingsMergedWindowsGrownAndAcked() {
        val output = ByteArrayOutputStream()
        val connection = applySettings(FrameWriter(output), clearSettings = false)
        assertEquals(24576, connection.peerSettings[5])
        assertEquals(24576, connection.writer.maxFrameSize)
        assertEquals(131070, connection.peerSettings.initialWindowSize)
        // Each window grows by the change in initial window size: 65535 + (131070 - 65535) =
        // 131070.
        assertEquals(listOf(131070L, 131070L), streams.map { it.writeWindow })
        // Only the ACK: a SETTINGS frame with flag 1 and no payload.
        assertArrayEquals(byteArrayOf(0, 0, 0, 4, 1, 0, 0, 0, 0), output.toByteArray())
    }

    @Test
    fun failedWriteClosesWithProtocolError() {
        val closed = FrameWriter(ByteArrayOutputStream()).apply { close() }
        val connection = applySettings(closed, clearSettings = true)
        assertFalse(connection.peerSettings.isSet(5))
        assertEquals(ErrorCode.PROTOCOL_ERROR, connection.errorCode)
        assertEquals(listOf(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR), streams.map { it.errorCode })
        // The windows are still expected to grow even though the ACK write failed.
        assertEquals(listOf(131070L, 131070L), streams.map { it.writeWindow })
    }
}
