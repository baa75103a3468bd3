package com.talsatix.desktop.power.logind

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

const val LOGIND_NAME = "org.freedesktop.login1"

/** How many seconds the inhibitor's `sleep` runs before the hold expires on its own. */
const val HOLD_SECONDS: Long = 3_600

/**
 * Whether systemd-logind is on a reachable bus: a one-shot dbus-java connect + `NameHasOwner`, closed
 * right after. Any failure counts as "unavailable"; the probe never throws.
 */
fun logindAvailable(busAddress: String?): Boolean =
    runCatching {
        // A null or blank address falls back to the system bus.
        val builder = if (busAddress.isNullOrBlank()) {
            DBusConnectionBuilder.forSystemBus()
        } else {
            DBusConnectionBuilder.forAddress(busAddress)
        }
        // Unshared, so the disconnect below cannot close a connection others hold.
        val connection = builder.withShared(false).build()
        try {
            connection.getRemoteObject(
                "org.freedesktop.DBus",
                "/org/freedesktop/DBus",
                DBus::class.java,
            ).NameHasOwner(LOGIND_NAME)
        } finally {
            // A disconnect failure is swallowed so it cannot turn a found owner into false.
            runCatching { connection.disconnect() }
        }
    }.getOrDefault(false)

/** The stock CLI invocation that blocks sleep for [seconds] while it runs. */
fun systemdInhibitCommand(why: String, seconds: Long = HOLD_SECONDS): List<String> =
    listOf(
        "systemd-inhibit",
        "--what=sleep",
        "--mode=block",
        "--who=TalsaTix",
        "--why=$why",
        "sleep",
        seconds.toString(),
    )
