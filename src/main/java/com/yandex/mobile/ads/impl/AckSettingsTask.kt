package com.yandex.mobile.ads.impl

/**
 * Acknowledges the peer's [settings] once they are applied.
 */
internal class AckSettingsTask(
    val connection: Connection,
    val settings: Settings
) : NamedTask("${connection.connectionName} ackSettings", true) {

    override fun runOnce(): Long {
        connection.writer.ackSettings()
        return -1L
    }
}
