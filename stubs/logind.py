#!/usr/bin/python3
"""Stand-in for systemd-logind's inhibitor locks: org.freedesktop.login1 on the bus named by
DBUS_SYSTEM_BUS_ADDRESS (a private bus; there is no system bus here). Inhibit hands out the write
end of a pipe; the lock lasts until every copy of it is closed, as with logind. Prints "ready"."""
import os
import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

IFACE = "org.freedesktop.login1.Manager"


class Manager(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/login1")
        self.locks = {}

    @dbus.service.method(IFACE, in_signature="ssss", out_signature="h")
    def Inhibit(self, what, who, why, mode):
        if mode not in ("block", "delay"):
            raise dbus.exceptions.DBusException("bad mode " + mode, name="org.freedesktop.DBus.Error.InvalidArgs")
        r, w = os.pipe()
        self.locks[r] = (what, who, why, mode)
        GLib.io_add_watch(r, GLib.IO_HUP | GLib.IO_ERR, self.closed)
        fd = dbus.types.UnixFd(w)
        os.close(w)
        return fd

    def closed(self, r, _cond):
        self.locks.pop(r, None)
        os.close(r)
        return False

    @dbus.service.method(IFACE, out_signature="a(ssssuu)")
    def ListInhibitors(self):
        return [(what, who, why, mode, dbus.UInt32(0), dbus.UInt32(0))
                for what, who, why, mode in self.locks.values()]


DBusGMainLoop(set_as_default=True)
bus = dbus.SystemBus()
manager = Manager(bus)
name = dbus.service.BusName("org.freedesktop.login1", bus)
print("ready", flush=True)
GLib.MainLoop().run()
