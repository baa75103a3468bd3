package com.talsatix.desktop.packaging

import com.talsatix.desktop.auth.SystemBrowserOpener
import com.talsatix.desktop.platform.OcLog
import java.io.File

/** App-URL-Route ("oc-local:"-Schema, kein externer Link). */
const val NOTICES_PAGE = "oc-local:notices"

/** Bundled notice file, owned by the launcher (-Dcompose.application.resources.dir). */
fun noticesFile(dir: String? = System.getProperty("compose.application.resources.dir")): File? =
    dir?.takeIf { it.isNotBlank() }?.let { File(it, "THIRD_PARTY_NOTICES.txt") }?.takeIf { it.isFile }

/**
 * Opens the bundled notice file through the system browser opener on a daemon thread.
 * Best-effort: a failure only shows up as `ok=0` in the log.
 */
fun openNotices(f: File) {
    // A daemon thread keeps the caller from waiting on the opener and never holds the JVM open at
    // exit.
    Thread({
        // Any exception from the opener counts as false, so it is logged rather than thrown.
        val ok = runCatching {
            SystemBrowserOpener().open(f.toURI().toString())
        }.getOrDefault(false)
        OcLog.line("OcNotices", "open ok=" + (if (ok) 1 else 0))
    }, "oc-notices").apply { isDaemon = true }.start()
}
