package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Window placement and layout, persisted to window.properties, plus the work-area clamps.
 * A missing or unreadable file falls back to defaults with a logged reason.
 */
data class WindowPrefs(
    val x: Int? = null, val y: Int? = null,        // the panel pos
    val mode: WindowMode = WindowMode.WINDOW,
    val keepOnTop: Boolean = false,
    val wide: Boolean = false,                      // is the wide view on
    val wideBounds: WideBounds = WideBounds(),
) {
    companion object {
        const val FILE = "window.properties"
        const val WIDTH_DP = 480
        const val HEIGHT_DP = 880
        const val WIDE_WIDTH_DP = 1280
        const val WIDE_HEIGHT_DP = 800
        const val WIDE_MAX_WIDTH_DP = 1688

        fun read(dir: Path): WindowPrefs {
            val f = dir.resolve(FILE)
            if (!Files.isRegularFile(f)) return default("MISSING")
            return try {
                val p = Properties()
                Files.newInputStream(f).use { p.load(it) }
                // An absent key gives null, but a present non-integer value throws, which drops
                // the whole file to defaults.
                fun num(k: String) = p.getProperty(k)?.let { it.toIntOrNull() ?: throw IllegalArgumentException(k) }
                val x = num("x")
                val y = num("y")
                // An unrecognised layout name discards the whole file; only a missing key falls
                // back to WINDOW.
                val mode = p.getProperty("layout")?.let { m ->
                    WindowMode.values().firstOrNull { it.name == m } ?: return default("CORRUPT")
                } ?: WindowMode.WINDOW
                val wx = num("wide.x")
                val wy = num("wide.y")
                val ww = num("wide.w")
                val wh = num("wide.h")
                // A coordinate or size is kept only together with its partner.
                WindowPrefs(
                    x = if (y == null) null else x, y = if (x == null) null else y, mode = mode,
                    keepOnTop = p.getProperty("keepOnTop") == "true",
                    wide = p.getProperty("wide") == "true",
                    wideBounds = WideBounds(
                        x = if (wy == null) null else wx, y = if (wx == null) null else wy,
                        w = if (wh == null) null else ww, h = if (ww == null) null else wh,
                        maximised = p.getProperty("wide.maximised") == "true",
                    ),
                )
            } catch (e: Exception) {
                // Any read or parse failure, including a non-integer number, yields full defaults.
                default("CORRUPT")
            }
        }

        /** The fallback, with the reason logged so it's debuggable. */
        private fun default(reason: String): WindowPrefs {
            com.talsatix.desktop.platform.OcLog.line("OcWindow", "prefs default reason=$reason")
            return WindowPrefs()
        }

        /** The panel height clamp: the fixed 880 capped to the work-area height (never cut off). */
        fun fixedHeight(workDp: Int): Int = minOf(HEIGHT_DP, workDp)

        /** The wide clamp: the saved wide size (else the default) capped to the work area. */
        fun wideSize(saved: WideBounds, workW: Int, workH: Int): Pair<Int, Int> =
            minOf(saved.w ?: WIDE_WIDTH_DP, workW) to minOf(saved.h ?: WIDE_HEIGHT_DP, workH)
    }

    /** The geometry snapshot the store flushes: the panel pos OR the wide bounds, by which is active. */
    fun withGeometry(wide: Boolean, x: Int, y: Int, w: Int, h: Int, maximised: Boolean): WindowPrefs {
        // Panel mode stores only x and y; w, h and maximised are ignored. When maximised, the
        // previous restored wide bounds are kept and only the flag is set.
        return if (!wide) copy(x = x, y = y)
        else copy(wideBounds = if (maximised) wideBounds.copy(maximised = true) else WideBounds(x, y, w, h, false))
    }

    /** Snapshot-write: stage to a tmp file in the SAME dir, then atomic-move it over the target. */
    fun write(dir: Path) {
        val p = Properties()
        // Null coordinates are left out, so read() sees them as absent rather than as corrupt.
        x?.let { p.setProperty("x", it.toString()) }
        y?.let { p.setProperty("y", it.toString()) }
        p.setProperty("layout", mode.name)
        // False flags are left out; read() treats anything but "true" as false, so they
        // round-trip.
        if (keepOnTop) p.setProperty("keepOnTop", "true")
        if (wide) p.setProperty("wide", "true")
        wideBounds.x?.let { p.setProperty("wide.x", it.toString()) }
        wideBounds.y?.let { p.setProperty("wide.y", it.toString()) }
        wideBounds.w?.let { p.setProperty("wide.w", it.toString()) }
        wideBounds.h?.let { p.setProperty("wide.h", it.toString()) }
        if (wideBounds.maximised) p.setProperty("wide.maximised", "true")
        Files.createDirectories(dir)
        // The temp file stays in the same directory so ATOMIC_MOVE stays on one file system.
        val tmp = Files.createTempFile(dir, "window", ".tmp")
        try {
            Files.newOutputStream(tmp).use { p.store(it, null) }
            Files.move(tmp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing; on failure it removes the staged temp
            // file.
            Files.deleteIfExists(tmp)
        }
    }
}
