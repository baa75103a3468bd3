package com.talsatix.desktop.shell

/** Marks the user's library as stale so it is loaded again. */
fun invalidateLibrary(y: DesktopYou) {
    // Only calls invalidate; this function starts no load itself.
    y.library.invalidate()
}
