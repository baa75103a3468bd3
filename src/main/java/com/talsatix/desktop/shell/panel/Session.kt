package com.talsatix.desktop.shell.panel

/**
 * The display session we are running in.
 */
enum class Session {
    X11,
    WAYLAND,
    WINDOWS,
    MACOS,

    // Unrecognized or headless.
    OTHER,
}
