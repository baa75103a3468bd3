package com.talsatix.desktop.video

import com.talsatix.desktop.platform.DisplayWatch
import com.sun.jna.Native

import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * The X11 window id of the app window's canvas, which the helper attaches to
 * in embed mode, or null (non-Linux, headless, not on XToolkit, or no native
 * window yet).
 */
fun canvasId(w: Component): Long? {
    // Only Linux gives an X11 window id here. Other systems never embed.
    if (!System.getProperty("os.name").lowercase().startsWith("linux")) return null
    // A headless JVM has no native windows to attach to.
    if (GraphicsEnvironment.isHeadless()) return null
    return try {
        // Toolkit and native lookups can fail with an `Error`
        // (`UnsatisfiedLinkError`, `HeadlessException`), not only an
        // `Exception`, so catch Throwable and fall back to null.
        canvasIdOrNull(w)
    } catch (_: Throwable) {
        null
    }
}

/** On XToolkit: the native id of the first heavyweight, displayable child of
 *  the Skia layer; null otherwise. Failures propagate to the caller. */
private fun canvasIdOrNull(w: Component): Long? {
    // The toolkit is compared by class name, so no compile-time link to the internal class is
    // needed. Any other toolkit yields null.
    if (Toolkit.getDefaultToolkit().javaClass.name != "sun.awt.X11.XToolkit") return null
    val layer = findLayer(w) as? Container ?: return null
    // A lightweight or not-yet-displayable child has no native window of its own.
    val view = layer.components.firstOrNull { it.isLightweight.not() && it.isDisplayable } ?: return null
    // A zero id is treated as no id, just like a missing view.
    val id = Native.getComponentID(view)
    return if (id != 0L) id else null
}

/** Depth-first search for the Skia layer component. */
private fun findLayer(c: Component): Component? {
    if (DisplayWatch.isSkiaLayer(c)) return c
    // The first match in child order wins.
    if (c is Container) for (k in c.components) findLayer(k)?.let { return it }
    return null
}
