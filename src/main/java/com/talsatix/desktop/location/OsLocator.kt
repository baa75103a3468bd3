package com.talsatix.desktop.location

import com.talsatix.desktop.location.corelocation.MacLocator
import com.talsatix.desktop.location.geoclue.GeoClueLocator
import com.talsatix.desktop.location.winrt.WinGeolocator

/**
 * One OS locator behind the desktop location backends: Core Location (macOS),
 * WinRT Geolocator (Windows), GeoClue (Linux).
 *
 * Calls may block up to their timeout, so the owning [DesktopLocationSource] always
 * calls these on its location lane — never the main thread. [status] is the
 * access-only query; a backend without one returns null and callers fall back to
 * [locate]. [request] is the explicit re-ask and may wait on the user.
 */
interface OsLocator {
    /** The backend word used in log lines. */
    val word: String

    /** False means no backend: the lane stays inert and the permission reports unavailable. */
    fun available(): Boolean

    /**
     * The access-only query. Null when this backend has no such query, in which
     * case callers fall back to [locate].
     */
    fun status(): OsAccess?

    /**
     * The explicit re-ask: may block on a system prompt. Returns the access the user
     * answered, and a point if one came with it.
     */
    fun request(timeoutMs: Long): OsResult

    /** The current fix, with how old the reading was. */
    fun locate(timeoutMs: Long): OsResult

    /** Opens the OS's location settings pane, or null on an OS that has none. */
    val openSettings: (() -> Unit)?
}

/** Picks the locator for the running OS, or [NoOsLocator] when none fits. */
fun osLocatorFor(
    osName: String,
    desktopId: String,
    log: (String, String) -> Unit,
): OsLocator = when {
    // The match is on a lowercased prefix, so values like "Linux", "Windows 11" and "Mac OS X" all
    // select a backend. The branches are tried top to bottom.
    osName.lowercase().startsWith("linux") -> GeoClueLocator(desktopId)
    osName.lowercase().startsWith("windows") -> WinGeolocator(log)
    // System.getProperty returns null when the resources directory property is unset, so load
    // receives null in that case.
    osName.lowercase().startsWith("mac") ->
        MacLocator.load(System.getProperty("compose.application.resources.dir"), log)
    else -> NoOsLocator
}
