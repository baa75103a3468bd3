package com.talsatix.desktop.shell.panel

/**
 * Classifies the OS name and, on Linux, the display session read from the environment.
 */
fun panelSession(os: String, env: (String) -> String?): Session {
    // Order matters: "darwin" contains "win", so the Windows test excludes it before the macOS
    // test.
    val name = os.lowercase()
    return when {
        "win" in name && "darwin" !in name -> Session.WINDOWS
        "mac" in name || "darwin" in name -> Session.MACOS
        "linux" in name || "nux" in name ->
            when {
                env("XDG_SESSION_TYPE")?.lowercase() == "wayland" -> Session.WAYLAND
                env("XDG_SESSION_TYPE")?.lowercase() == "x11" -> Session.X11
                // Without an explicit session type, a non-empty WAYLAND_DISPLAY means Wayland,
                // otherwise X11.
                env("WAYLAND_DISPLAY").isNullOrEmpty() -> Session.X11
                else -> Session.WAYLAND
            }
        else -> Session.OTHER
    }
}

/** The panel is supported on Windows only. */
fun panelSupported(s: Session): Boolean = s == Session.WINDOWS
