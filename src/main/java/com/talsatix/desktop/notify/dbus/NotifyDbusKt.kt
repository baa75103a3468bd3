@file:JvmName("NotifyDbusKt")

package com.talsatix.desktop.notify.dbus

/** The freedesktop notifications service bus name. */
const val NOTIFY_NAME = "org.freedesktop.Notifications"

/**
 * The object path of the service.
 */
const val NOTIFY_PATH = "/org/freedesktop/Notifications"
/**
 * The same text as the bus name, but used as the interface name.
 */
const val NOTIFY_IFACE = "org.freedesktop.Notifications"
