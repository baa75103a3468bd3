/*
 * The dbus-java proxy for the notifications service: DbusNotifier calls Notify through it and
 * matches both signal classes to stored callbacks by notificationId.
 */
package com.talsatix.desktop.notify.dbus

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The client proxy: `Notify`/`CloseNotification` out, the two signals in. */
@DBusInterfaceName(NOTIFY_IFACE)
interface Notifications : DBusInterface {
    /**
     * Returns the popup's id; a nonzero replacesId updates that popup, and expireTimeout -1 leaves
     * expiry to the server.
     */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
        expireTimeout: Int,
    ): UInt32

    fun CloseNotification(id: UInt32)

    class ActionInvoked(
        path: String,
        val notificationId: UInt32,
        val actionKey: String,
    ) : DBusSignal(path, notificationId, actionKey)

    class NotificationClosed(
        path: String,
        val notificationId: UInt32,
        val reason: UInt32,
    ) : DBusSignal(path, notificationId, reason)
}
