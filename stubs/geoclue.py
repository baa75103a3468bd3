#!/usr/bin/python3
"""Stand-in for GeoClue2 on the bus named by DBUS_SYSTEM_BUS_ADDRESS (a private bus; there is no
system bus here). Like GeoClue's static source, the position comes from a file: latitude,
longitude, altitude and accuracy on their own lines, '#' starts a comment; the path is
GEOCLUE_STATIC_FILE, else /etc/geolocation. A client must set DesktopId before Start, else
AccessDenied. Prints "ready"."""
import os
import time
import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

ROOT = "org.freedesktop.GeoClue2"
PROPS = "org.freedesktop.DBus.Properties"


class Props(dbus.service.Object):
    iface, props, writable = "", {}, ()

    @dbus.service.method(PROPS, in_signature="ss", out_signature="v")
    def Get(self, iface, prop):
        return self.props[prop]

    @dbus.service.method(PROPS, in_signature="ssv")
    def Set(self, iface, prop, value):
        if prop not in self.writable:
            raise dbus.exceptions.DBusException(prop + " is read-only", name="org.freedesktop.DBus.Error.PropertyReadOnly")
        self.props[prop] = value


def read_fix():
    path = os.environ.get("GEOCLUE_STATIC_FILE", "/etc/geolocation")
    try:
        with open(path) as f:
            values = [float(l.split("#")[0]) for l in f if l.split("#")[0].strip()]
        return values[0], values[1]
    except (OSError, ValueError, IndexError):
        return None


class Location(Props):
    def __init__(self, bus, path, lat, lng):
        super().__init__(bus, path)
        now = time.time()
        self.props = {"Latitude": dbus.Double(lat), "Longitude": dbus.Double(lng),
                      "Timestamp": dbus.Struct((dbus.UInt64(int(now)), dbus.UInt64(int(now % 1 * 1e6))), signature="tt")}


class Client(Props):
    writable = ("DesktopId", "RequestedAccuracyLevel")

    def __init__(self, manager, path):
        super().__init__(manager.bus, path)
        self.manager, self.path = manager, path
        self.props = {"DesktopId": dbus.String(""), "RequestedAccuracyLevel": dbus.UInt32(0), "Active": dbus.Boolean(False),
                      "Location": dbus.ObjectPath("/")}

    @dbus.service.method(ROOT + ".Client")
    def Start(self):
        if not self.props["DesktopId"]:
            raise dbus.exceptions.DBusException("no DesktopId", name="org.freedesktop.DBus.Error.AccessDenied")
        self.props["Active"] = dbus.Boolean(True)
        fix = read_fix()
        if fix:
            GLib.idle_add(self.update, fix)

    @dbus.service.method(ROOT + ".Client")
    def Stop(self):
        self.props["Active"] = dbus.Boolean(False)

    def update(self, fix):
        old = self.props["Location"]
        new = self.manager.location(*fix)
        self.props["Location"] = new
        self.LocationUpdated(old, new)
        return False

    @dbus.service.signal(ROOT + ".Client", signature="oo")
    def LocationUpdated(self, old, new):
        pass


class Manager(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/GeoClue2/Manager")
        self.bus, self.clients, self.count = bus, {}, 0

    def location(self, lat, lng):
        self.count += 1
        path = "/org/freedesktop/GeoClue2/Location/%d" % self.count
        Location(self.bus, path, lat, lng)
        return dbus.ObjectPath(path)

    @dbus.service.method(ROOT + ".Manager", out_signature="o")
    def CreateClient(self):
        self.count += 1
        path = "/org/freedesktop/GeoClue2/Client/%d" % self.count
        self.clients[path] = Client(self, path)
        return dbus.ObjectPath(path)

    @dbus.service.method(ROOT + ".Manager", in_signature="o")
    def DeleteClient(self, path):
        client = self.clients.pop(str(path), None)
        if client:
            client.remove_from_connection()


DBusGMainLoop(set_as_default=True)
bus = dbus.SystemBus()
manager = Manager(bus)
name = dbus.service.BusName(ROOT, bus)
print("ready", flush=True)
GLib.MainLoop().run()
