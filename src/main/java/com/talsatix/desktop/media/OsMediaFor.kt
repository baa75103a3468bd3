package com.talsatix.desktop.media

import com.talsatix.desktop.media.mpris.MprisMedia

/**
 * Construct the [OsMedia] to wire from the running OS and the session bus address.
 * Linux with a non-blank DBUS_SESSION_BUS_ADDRESS ⇒ MPRIS; else [NoOsMedia].
 * [commands] relays OS commands; [raise] is handed to the MPRIS media; [log] records the decision.
 */
fun osMediaFor(
    os: String,
    env: (String) -> String?,
    commands: (MediaCommand) -> Unit,
    log: (String) -> Unit,
    raise: () -> Unit = {},
): OsMedia {
    // The prefix match ignores case, so "Linux" passes; other systems return before the
    // environment is read.
    if (!os.lowercase().startsWith("linux")) { log("os media none reason=OS"); return NoOsMedia }
    // An unset or blank address counts as no session bus.
    val bus = env("DBUS_SESSION_BUS_ADDRESS")?.takeIf { it.isNotBlank() }
        ?: run { log("os media none reason=NO_BUS"); return NoOsMedia }
    return try {
        MprisMedia(bus, commands, log, raise)
    } catch (e: Throwable) { // any construction failure degrades to no OS media
        log("os media none reason=FAILED ${e.javaClass.simpleName}"); NoOsMedia
    }
}
