/*
 * Declares the screen saver D-Bus proxy SessionIdle falls back to when Mutter does not answer.
 */
package com.talsatix.desktop.transcribe.idle.dbus

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32

@DBusInterfaceName("org.freedesktop.ScreenSaver")
internal interface SessionSaver : DBusInterface {
    /**
     * SessionIdle reads this unsigned value as milliseconds.
     */
    fun GetSessionIdleTime(): UInt32
}
