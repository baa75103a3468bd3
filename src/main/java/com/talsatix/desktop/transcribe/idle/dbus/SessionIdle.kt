package com.talsatix.desktop.transcribe.idle.dbus

import com.talsatix.desktop.transcribe.IdleSource
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

/**
 * The bus name and object path are used as a pair, one pair per idle source.
 */
private const val MUTTER_NAME = "org.gnome.Mutter.IdleMonitor"
private const val MUTTER_PATH = "/org/gnome/Mutter/IdleMonitor/Core"

private const val SAVER_NAME = "org.freedesktop.ScreenSaver"
private const val SAVER_PATH = "/org/freedesktop/ScreenSaver"

/**
 * How long the user has been away, read over the session bus: Mutter's idle monitor first, then
 * the freedesktop screen saver. Null when there is no bus or neither answers.
 */
class SessionIdle(
    private val busAddress: String? = System.getenv("DBUS_SESSION_BUS_ADDRESS"),
) : IdleSource {
    private var conn: DBusConnection? = null

    @Synchronized
    override fun idleMs(): Long? {
        if (busAddress.isNullOrBlank()) return null
        val c = conn?.takeIf { it.isConnected }
            ?: runCatching { DBusConnectionBuilder.forAddress(busAddress).withShared(false).build() }.getOrNull()
            ?: return null
        conn = c
        runCatching { return c.getRemoteObject(MUTTER_NAME, MUTTER_PATH, MutterIdleMonitor::class.java).GetIdletime().toLong() }
        // The screen saver's answer is taken as milliseconds, as KDE gives it.
        runCatching { return c.getRemoteObject(SAVER_NAME, SAVER_PATH, SessionSaver::class.java).GetSessionIdleTime().toLong() }
        return null
    }
}
