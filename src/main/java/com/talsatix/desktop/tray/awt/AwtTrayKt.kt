@file:JvmName("AwtTrayKt")

package com.talsatix.desktop.tray.awt

import java.awt.SystemTray

/** Whether AWT exposes the platform `SystemTray` on this host; any failure
 *  while checking counts as unsupported. */
fun awtTraySupported(): Boolean =
    try { SystemTray.isSupported() } catch (_: Throwable) { false }
