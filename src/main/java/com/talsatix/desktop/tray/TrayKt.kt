/*
 * Chooses a tray implementation from an OS name, an environment lookup and host probes, and logs a
 * reason whenever it returns NoTray. Linux needs a non-blank D-Bus session address and an OK
 * StatusNotifierItem host before an SniTray is built and wrapped in SniTrayAdapter. Windows and
 * macOS use AwtTray once awtSupported() passes. Any exception while probing or constructing on
 * either path also yields NoTray.
 */
package com.talsatix.desktop.tray

import com.talsatix.desktop.tray.awt.AwtTray
import com.talsatix.desktop.tray.awt.awtTraySupported
import com.talsatix.desktop.tray.awt.winTaskbarLight
import com.talsatix.desktop.tray.menu.DrawnMenuSink
import com.talsatix.desktop.tray.sni.SniHost
import com.talsatix.desktop.tray.sni.SniTray
import com.talsatix.desktop.tray.sni.sniHostState
import com.talsatix.ui.strings.OcStr
import java.util.concurrent.Executor

/**
 * Picks the tray for [os]: the AWT tray on Windows and macOS, a StatusNotifierItem
 * tray on Linux, otherwise [NoTray]. Every failure falls back to [NoTray].
 */
fun trayFor(
    os: String,
    env: (String) -> String?,
    text: (OcStr, List<Any>) -> String,
    commands: (TrayCommand) -> Unit,
    hostChanged: (Boolean) -> Unit,
    lane: Executor,
    picked: (String) -> Unit = {},
    drawnMenu: DrawnMenuSink? = null,        // only used on Windows
    awtSupported: () -> Boolean = ::awtTraySupported,
    log: (String) -> Unit,
): Tray {
    // Matching uses lowercased prefixes, so "Windows 11" and "Mac OS X" both match, while a name
    // like "FreeBSD" returns NoTray.
    val lower = os.lowercase()
    val win = lower.startsWith("windows")
    if (!win && !lower.startsWith("mac")) {
        if (!lower.startsWith("linux")) {
            log("tray none reason=OS")
            return NoTray
        }
        // A blank address is treated the same as an unset one.
        val bus = env("DBUS_SESSION_BUS_ADDRESS")?.takeIf { it.isNotBlank() }
        if (bus == null) {
            log("tray none reason=NO_BUS")
            return NoTray
        }
        return try {
            when (sniHostState(bus)) {
                SniHost.NO_WATCHER -> {
                    log("tray none reason=NO_WATCHER")
                    NoTray
                }
                SniHost.NO_HOST -> {
                    log("tray none reason=NO_HOST")
                    NoTray
                }
                SniHost.OK -> SniTrayAdapter(SniTray(bus, commands, hostChanged, lane, picked, log), text)
            }
        } catch (e: Throwable) {
            log("tray none reason=FAILED ${e.javaClass.simpleName}")
            NoTray
        }
    }
    // A missing AWT tray is logged as NO_HOST, the same reason Linux uses.
    if (!awtSupported()) {
        log("tray none reason=NO_HOST")
        return NoTray
    }
    return try {
        // Windows: dark icon on a light taskbar; macOS always uses the dark icon.
        val dark = if (win) winTaskbarLight() == true else true
        AwtTray(text, commands, picked, win, dark, if (win) drawnMenu else null, log).also {
            log("tray awt")
        }
    } catch (e: Throwable) {
        log("tray none reason=FAILED ${e.javaClass.simpleName}")
        NoTray
    }
}
