/*
 * Holds the GeoClue2 bus name, manager object path and interface names that this package's D-Bus
 * proxy interfaces are bound to.
 */
@file:JvmName("GeoClueDbusKt")

package com.talsatix.desktop.location.geoclue

internal const val GEOCLUE_NAME = "org.freedesktop.GeoClue2"
internal const val GEOCLUE_MANAGER_PATH = "/org/freedesktop/GeoClue2/Manager"
internal const val GEOCLUE_CLIENT_IFACE = "org.freedesktop.GeoClue2.Client"
internal const val GEOCLUE_LOCATION_IFACE = "org.freedesktop.GeoClue2.Location"

/**
 * GeoClue2 `Accuracy` level for neighborhood precision.
 */
internal const val GEOCLUE_ACCURACY_NEIGHBORHOOD: Long = 5L
