@file:JvmName("ChromePlatformKt")

package com.talsatix.desktop.shell.chrome

/** The macOS header band height, slimmer than the 40dp default used elsewhere. */
internal const val MAC_COMPACT_HEADER_DP = 28

/**
 * Main-window treatment per platform: macOS keeps its decorated window with a 72dp leading
 * inset and the compact header; Windows and Linux go undecorated and draw their own buttons,
 * Linux being transparent when [translucent] is set.
 */
fun chromeFlags(p: ChromePlatform, translucent: Boolean): ChromeFlags = when (p) {
    // Arguments are positional: undecorated, transparent, ownButtons, leadingInsetDp, headerDp.
    // Since the window stays decorated, frameDrawsBorder is always false here.
    ChromePlatform.MACOS ->
        ChromeFlags(false, false, false, 72, MAC_COMPACT_HEADER_DP)
    // headerDp falls back to the 40dp default. Being undecorated, the frame draws its own border
    // unless the OS rounds it natively.
    ChromePlatform.WINDOWS -> ChromeFlags(true, false, true, 0)
    ChromePlatform.LINUX -> ChromeFlags(true, translucent, true, 0)
}

/**
 * Panel/dialog treatment per platform: always undecorated without own buttons; transparent
 * on macOS and Linux when [translucent] is set, never on Windows.
 */
fun panelChromeFlags(p: ChromePlatform, translucent: Boolean): ChromeFlags = when (p) {
    ChromePlatform.MACOS -> ChromeFlags(undecorated = true, transparent = translucent, ownButtons = false, leadingInsetDp = 0)
    // Windows panels ignore translucent and stay opaque.
    ChromePlatform.WINDOWS -> ChromeFlags(undecorated = true, transparent = false, ownButtons = false, leadingInsetDp = 0)
    ChromePlatform.LINUX -> ChromeFlags(undecorated = true, transparent = translucent, ownButtons = false, leadingInsetDp = 0)
}

/**
 * Whether the frame paints its own border: only for undecorated windows that the OS does not
 * already round natively.
 */
fun frameDrawsBorder(chrome: ChromeFlags, nativeOsRoundsFrame: Boolean): Boolean = chrome.undecorated && !nativeOsRoundsFrame
