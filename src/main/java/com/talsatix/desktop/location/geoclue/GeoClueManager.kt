/*
 * Proxy for the GeoClue2 manager, where CreateClient returns a client object path that
 * DeleteClient later takes back.
 */
package com.talsatix.desktop.location.geoclue

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** `org.freedesktop.GeoClue2.Manager` — creates and deletes client objects. */
@DBusInterfaceName("org.freedesktop.GeoClue2.Manager")
interface GeoClueManager : DBusInterface {
    fun CreateClient(): DBusPath
    fun DeleteClient(client: DBusPath)
}
