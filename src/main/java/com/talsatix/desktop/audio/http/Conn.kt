package com.talsatix.desktop.audio.http

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

/**
 * A connection: its key plus the socket and its raw streams.
 */
class Conn(
    val key: String,
    val socket: Socket,
    val input: BufferedInputStream,
    val output: OutputStream,
) {
    /**
     * Closing the socket also closes its input and output streams.
     */
    fun closeQuietly() {
        try {
            socket.close()
        } catch (_: IOException) {
            // teardown path
        }
    }

    /**
     * Cheap snapshot health only: not closed and connected.
     */
    val usable: Boolean
        get() = !socket.isClosed && socket.isConnected
}
