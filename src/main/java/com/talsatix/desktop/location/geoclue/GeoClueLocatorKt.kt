@file:JvmName("GeoClueLocatorKt")

package com.talsatix.desktop.location.geoclue

import java.io.File
import org.freedesktop.dbus.exceptions.DBusExecutionException

/**
 * Whether [e] or one of its first causes is a D-Bus `AccessDenied` error.
 */
internal fun isAccessDenied(e: Throwable): Boolean {
    var cur: Throwable? = e
    var d = 0
    // Follows at most 8 links of the cause chain, which also keeps a cyclic chain from looping
    // forever.
    while (cur != null && d++ < 8) {
        if (cur is DBusExecutionException && cur.type?.endsWith("AccessDenied") == true) return true
        // Also matches any exception class simply named AccessDenied, whatever its package.
        if (cur.javaClass.simpleName == "AccessDenied") return true
        cur = cur.cause
    }
    return false
}

/**
 * Argv that opens the GNOME control-center location panel, or null when the current desktop
 * isn't GNOME or no executable `gnome-control-center` is found on the PATH. When
 * `applications/gnome-location-panel.desktop` exists in one of the data dirs the older
 * `gnome-control-center location` form is used, otherwise `gnome-control-center privacy location`.
 */
internal fun gnomeLocationSettingsCommand(
    desktop: String?,
    path: String?,
    dataDirs: String? = null,
): List<String>? {
    if (desktop == null) return null
    // The desktop value is a colon-separated list compared in upper case, e.g. "ubuntu:GNOME"
    // splits into UBUNTU and GNOME and matches.
    val isGnome = desktop.uppercase().split(':').any { it == "GNOME" || it.endsWith("GNOME") }
    if (!isGnome) return null
    if (path == null) return null
    // Empty PATH entries are skipped, and the first entry holding an executable file wins.
    val exe = path
        .split(File.pathSeparatorChar)
        .filter { it.isNotBlank() }
        .map { File(it, "gnome-control-center") }
        .firstOrNull { it.isFile && it.canExecute() } ?: return null
    // A missing or blank data-dir list falls back to /usr/local/share:/usr/share.
    val dirs = (dataDirs?.takeIf { it.isNotBlank() } ?: "/usr/local/share:/usr/share")
        .split(File.pathSeparatorChar)
        .filter { it.isNotBlank() }
    val hasLegacyPanel = dirs.any { File(it, "applications/gnome-location-panel.desktop").isFile }
    return if (hasLegacyPanel) listOf(exe.path, "location") else listOf(exe.path, "privacy", "location")
}
