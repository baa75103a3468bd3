@file:JvmName("MprisMediaKt")

package com.talsatix.desktop.media.mpris

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import java.util.concurrent.atomic.AtomicBoolean

/** Object path of the exported MPRIS object. */
const val MPRIS_PATH = "/org/mpris/MediaPlayer2"

/** Well-known bus name of this player. */
const val MPRIS_NAME = "org.mpris.MediaPlayer2.talsatix"

private const val ROOT_IFACE = "org.mpris.MediaPlayer2"
private const val PLAYER_IFACE = "org.mpris.MediaPlayer2.Player"
private const val SEEKED_JUMP_MS = 1_500L
private const val MIN_RATE = 0.25
private const val MAX_RATE = 4.0

/**
 * Ask an already-running instance to raise, and report whether it answered within
 * [timeoutMs]. One `Raise` call, no name ownership taken. Failures only yield `false`.
 */
fun raiseRunning(busAddress: String?, timeoutMs: Long = 1_000): Boolean {
    val done = AtomicBoolean(false)
    // The work runs on its own daemon thread so a hung connect or call cannot hold the caller past
    // `timeoutMs` or keep the JVM alive.
    val t = Thread({
        runCatching {
            val builder = if (busAddress.isNullOrBlank()) DBusConnectionBuilder.forSessionBus()
            else DBusConnectionBuilder.forAddress(busAddress)
            val c = builder.withShared(false).build()
            try {
                c.getRemoteObject(MPRIS_NAME, MPRIS_PATH, MprisRoot::class.java).Raise()
                // Set only after `Raise` returns without throwing.
                done.set(true)
            } finally {
                runCatching { c.disconnect() }
            }
        }
    }, "oc-raise")
    t.isDaemon = true
    t.start()
    // If the join times out while the thread is still running, `done` is still false and `false`
    // is returned.
    t.join(timeoutMs)
    return done.get()
}
