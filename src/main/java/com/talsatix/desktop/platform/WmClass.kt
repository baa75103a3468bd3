package com.talsatix.desktop.platform

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.loadImageBitmap
import java.awt.Toolkit

/**
 * X11 WMClass (the name the shell matches to a desktop entry and its icon) and window icon. The
 * app-class name is set reflectively through AWT's private `XToolkit`, which is initialized first.
 * `sun.awt.X11` is internal, so every step assumes failure: off Linux, or on any reflection error,
 * [apply] returns false and the caller keeps the default. It never throws.
 */
internal object WmClass {

    /**
     * Set the WMClass to [id]. Returns whether the WMClass was applied. Off Linux or on failure it
     * changes nothing and returns false.
     */
    fun apply(id: String): Boolean {
        // Only X11 on Linux reads this class name, so other systems return false before any
        // sun.awt class is touched.
        if (!System.getProperty("os.name").lowercase().startsWith("linux")) return false
        return try {
            Toolkit.getDefaultToolkit() // makes sure the toolkit is initialized before the field is written
            val xToolkit = Class.forName("sun.awt.X11.XToolkit")
            // The field is private static; setAccessible can throw when the module is closed, and
            // the catch turns that into false.
            val field = xToolkit.getDeclaredField("awtAppClassName").apply { isAccessible = true }
            // Static field, so the receiver is null.
            field.set(null, id)
            field.get(null) == id // verify the write took hold
        } catch (_: Throwable) {
            false
        }
    }

    /** Lowercase letters only, at most 12: keeps the X11 property a clean ASCII token. */
    private val VARIANT = Regex("^[a-z]{1,12}$")

    /**
     * [id] for a build [variant]: null or anything not matching [VARIANT] yields `"talsatix"`;
     * a valid variant yields `"talsatix-<variant>"`.
     */
    fun idFor(variant: String?): String {
        // For example "beta" gives "talsatix-beta", while "Beta", "" or a 13-letter name give
        // "talsatix".
        val suffix = variant?.takeIf { VARIANT.matches(it) } ?: return "talsatix"
        return "talsatix-$suffix"
    }

    /**
     * Window icon: a separate image on Windows, the default one elsewhere. A missing resource
     * yields null so the caller keeps the default icon.
     */
    fun windowIcon(): Painter? {
        val windows = System.getProperty("os.name").lowercase().startsWith("windows")
        val resource = if (windows) "/icons/talsatix-win.png" else "/icons/talsatix.png"
        // use closes the stream after decoding; a missing resource gives a null stream, which
        // skips the block and returns null.
        return WmClass::class.java.getResourceAsStream(resource)?.use { stream ->
            BitmapPainter(loadImageBitmap(stream))
        }
    }
}
