package com.talsatix.desktop.location.geoclue

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal

/**
 * `org.freedesktop.GeoClue2.Client` — starts and stops location updates for one client.
 */
@DBusInterfaceName(GEOCLUE_CLIENT_IFACE)
interface GeoClueClient : DBusInterface {
    /**
     * Start and Stop are called over D-Bus by name, so their exact capitalization must match the
     * GeoClue2 method names.
     */
    fun Start()
    fun Stop()

    /**
     * `LocationUpdated` carries the previous and current location object paths.
     */
    class LocationUpdated(path: String, old: DBusPath, new: DBusPath) :
        DBusSignal(path, old, new)
}
