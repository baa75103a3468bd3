package com.talsatix.desktop.auth

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Hands the URL to the machine's own browser. No browser is embedded in this application.
 *
 * `java.awt.Desktop` is tried first; on Linux, `xdg-open` is tried when that fails.
 */
class SystemBrowserOpener(
    private val osName: String = System.getProperty("os.name").orEmpty(),
) : BrowserOpener {

    override fun open(url: String): Boolean {
        if (viaAwt(url)) return true
        // A malformed URL makes URI() throw, so AWT yields false, yet on Linux the raw string
        // still goes to xdg-open.
        return osName.contains("linux", ignoreCase = true) && viaXdg(url)
    }

    private fun viaAwt(url: String): Boolean = try {
        if (Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
        ) {
            Desktop.getDesktop().browse(URI(url))
            true
        } else {
            false
        }
    } catch (_: Throwable) {
        false
    }

    private fun viaXdg(url: String): Boolean = try {
        // Output is discarded so the child never blocks writing to a pipe nobody reads.
        val process = ProcessBuilder("xdg-open", url)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Bounded wait; a launcher still running afterwards counts as success.
        if (process.waitFor(5, TimeUnit.SECONDS)) process.exitValue() == 0 else true
    } catch (_: Throwable) {
        false
    }
}
