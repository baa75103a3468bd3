package com.talsatix.desktop.shell.chrome.win

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/**
 * Asks DWM to round a window's corners (DWMWA_WINDOW_CORNER_PREFERENCE = DWMWCP_ROUND).
 * Only attempted on Windows 11 (build 22000 and later) and only for a displayable window;
 * every other case returns false. Any failure is logged by its exception type and reported
 * as false rather than thrown.
 */

fun parseBuild(raw: String?): Int? = raw?.trim()?.toIntOrNull()?.takeIf { it > 0 }

/**
 * Build 22000 and later; a null build, from a missing, blank, non-numeric or non-positive value,
 * is never supported.
 */
fun supportsRoundedCorners(build: Int?): Boolean = build != null && build >= FIRST_WINDOWS_11_BUILD

/**
 * Only exactly zero counts as success, so other non-negative HRESULTs are reported as false.
 */
fun cornerResultOk(hresult: Int): Boolean = hresult == 0

fun roundWindowsCorners(window: Window, log: (String) -> Unit): Boolean =
    roundWindowsCorners(window, System.getProperty("os.name"), ::readBuild, log)

internal fun roundWindowsCorners(
    window: Window?,
    osName: String?,
    build: () -> String?,
    log: (String) -> Unit,
    apply: (Pointer) -> Int = ::dwmRound,
): Boolean {
    // Checked before build() is called, so the registry is only read on Windows.
    if (osName?.startsWith("Windows") != true) return false
    return try {
        if (!supportsRoundedCorners(parseBuild(build()))) return false
        // The window must be displayable to have a native handle for DWM.
        if (window == null || !window.isDisplayable) return false
        cornerResultOk(apply(Native.getWindowPointer(window))).also { applied ->
            if (!applied) log("window corners: DWM refused the corner preference")
        }
    } catch (t: Throwable) {
        // Only the exception type is logged, never its message.
        log("window corners: ${t.javaClass.simpleName}")
        false
    }
}

private fun readBuild(): String? = Advapi32Util.registryGetStringValue(
    WinReg.HKEY_LOCAL_MACHINE,
    "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion",
    "CurrentBuildNumber",
)

private fun dwmRound(hwnd: Pointer): Int {
    // The library is loaded on every call; a load failure throws and is reported as false by the
    // caller.
    val dwm = Native.load("dwmapi", Dwm::class.java)
    val preference = IntByReference(DWMWCP_ROUND)
    return dwm.DwmSetWindowAttribute(
        hwnd,
        DWMWA_WINDOW_CORNER_PREFERENCE,
        preference,
        Int.SIZE_BYTES,
    )
}

private const val FIRST_WINDOWS_11_BUILD = 22000
private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
private const val DWMWCP_ROUND = 2
