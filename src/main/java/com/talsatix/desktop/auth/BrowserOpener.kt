package com.talsatix.desktop.auth

/**
 * A false return makes DesktopSignIn report BrowserFailed with the URL.
 */
fun interface BrowserOpener {
    /** Opens [url] in a browser; false if it could not be opened. */
    fun open(url: String): Boolean
}
