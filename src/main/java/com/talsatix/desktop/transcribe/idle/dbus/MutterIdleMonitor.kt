/*
 * Declares the D-Bus proxy SessionIdle asks first for how long the session has been idle.
 */
package com.talsatix.desktop.transcribe.idle.dbus

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt64

@DBusInterfaceName("org.gnome.Mutter.IdleMonitor")
internal interface MutterIdleMonitor : DBusInterface {
    /**
     * SessionIdle converts this unsigned answer to a Long.
     */
    fun GetIdletime(): UInt64
}
