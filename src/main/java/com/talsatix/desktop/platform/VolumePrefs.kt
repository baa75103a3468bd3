/*
 * Saves and loads a volume level and mute flag as a properties file in a given directory; read
 * falls back to full level, unmuted, whenever the file is absent or unreadable.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * The app-level volume: a level 0..1 and a mute flag. Kept in its own file, snapshot-written
 * (the same idiom as window.properties).
 */
data class VolumePrefs(val level: Float = 1f, val muted: Boolean = false) {

    fun write(dir: Path) {
        val p = Properties()
        p.setProperty("level", level.toString())
        p.setProperty("muted", muted.toString())
        Files.createDirectories(dir)
        // The temp file is created in the target directory so the atomic move stays on one
        // filesystem; finally removes it if the move fails.
        val tmp = Files.createTempFile(dir, "volume", ".tmp")
        try {
            Files.newOutputStream(tmp).use { p.store(it, null) }
            Files.move(tmp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally { Files.deleteIfExists(tmp) }
    }

    companion object {
        const val FILE = "volume.properties"

        fun read(dir: Path): VolumePrefs {
            val f = dir.resolve(FILE)
            if (!Files.isRegularFile(f)) return VolumePrefs()
            return try {
                val p = Properties()
                Files.newInputStream(f).use { p.load(it) }
                // A missing, non-numeric, NaN or infinite level resets both fields, so level=abc
                // with muted=true yields unmuted 1.0.
                val lvl = p.getProperty("level")?.toFloatOrNull()?.takeIf { it.isFinite() } ?: return VolumePrefs()
                VolumePrefs(lvl.coerceIn(0f, 1f), p.getProperty("muted") == "true")
            } catch (e: Exception) { VolumePrefs() }
        }
    }
}
