/*
 * Opens unshared bus connections and probes for a notifications owner; notifierFor runs the probe
 * before building DbusNotifier, each on its own connection.
 */
@file:JvmName("DbusNotifierKt")

package com.talsatix.desktop.notify.dbus

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

/** A non-shared bus connection; the session bus when [busAddress] is blank. */
internal fun connect(busAddress: String?): DBusConnection {
    val builder =
        if (busAddress.isNullOrBlank()) {
            DBusConnectionBuilder.forSessionBus()
        } else {
            DBusConnectionBuilder.forAddress(busAddress)
        }
    // Unshared, so the probe's disconnect cannot close the connection DbusNotifier keeps.
    return builder.withShared(false).build()
}

/** Whether an `org.freedesktop.Notifications` owner exists on [busAddress]. */
fun notificationsAvailable(busAddress: String?): Boolean {
    val c = connect(busAddress)
    return try {
        c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            .NameHasOwner(NOTIFY_NAME)
    } finally {
        // A failing disconnect cannot mask the probe's result or exception.
        runCatching { c.disconnect() }
    }
}
