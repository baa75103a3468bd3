package com.talsatix.desktop.tray.sni

import com.talsatix.desktop.notify.dbus.connect
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties

private const val WATCHER_NAME = "org.kde.StatusNotifierWatcher"

/** Whether a tray can show an item: a watcher on the bus, and a host registered with it. */
enum class SniHost { OK, NO_WATCHER, NO_HOST }

/** The watcher's `IsStatusNotifierHostRegistered`. */
internal fun hostRegistered(c: DBusConnection): Boolean =
    c.getRemoteObject(WATCHER_NAME, "/StatusNotifierWatcher", Properties::class.java)
        .Get<Boolean>(WATCHER_NAME, "IsStatusNotifierHostRegistered")

/** Probes the bus at [busAddress] once; may throw, the caller decides. */
fun sniHostState(busAddress: String): SniHost {
    val c = connect(busAddress)
    try {
        val owned = c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            .NameHasOwner(WATCHER_NAME)
        if (!owned) return SniHost.NO_WATCHER
        return if (hostRegistered(c)) SniHost.OK else SniHost.NO_HOST
    } finally {
        runCatching { c.disconnect() }
    }
}
