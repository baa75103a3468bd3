package com.talsatix.desktop.library

import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the default directory to save into: the XDG download directory, else ~/Downloads,
 * else ~/Documents, else home.
 */
object SaveDir {

    /**
     * Parses the XDG_DOWNLOAD_DIR entry out of a user-dirs.dirs body. A leading `$HOME` is
     * expanded to [home]; anything blank, unparsable, relative or equal to [home] gives null.
     */
    fun parseXdgDownload(userDirs: String?, home: Path): Path? {
        if (userDirs == null) return null
        // The first matching line wins, and a commented-out entry starting with # is skipped.
        val value = userDirs.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("XDG_DOWNLOAD_DIR=") }
            ?.substringAfter('=')
            ?.trim()
            ?.removeSurrounding("\"")
            ?: return null
        val expanded = when {
            value == "\$HOME" -> home.toString()
            // Only an exact `$HOME` or a `$HOME/` prefix expands, so `$HOMEX` stays relative and
            // is rejected below. With home /u/a, `$HOME/Dl` gives /u/a/Dl.
            value.startsWith("\$HOME/") -> home.toString() + value.removePrefix("\$HOME")
            else -> value
        }
        // Path.of rejects NUL characters, and the catch below covers any other invalid string.
        if (expanded.isBlank() || expanded.contains('\u0000')) return null
        val path = try {
            Path.of(expanded)
        } catch (e: Exception) {
            return null
        }
        // A download dir equal to home is treated as unset.
        return path.takeIf { it.isAbsolute && it.normalize() != home.normalize() }
    }

    /**
     * Returns the first absolute candidate that [isDir] accepts: [xdgDownload], then Downloads
     * and Documents under [home], then [home] itself. Null when none qualifies.
     */
    fun resolve(xdgDownload: Path?, home: Path?, isDir: (Path) -> Boolean): Path? =
        listOfNotNull(xdgDownload, home?.resolve("Downloads"), home?.resolve("Documents"), home)
            .firstOrNull { it.isAbsolute && isDir(it) }

    /** Resolves the save directory from the real environment and file system. */
    fun system(): Path? {
        val home = System.getProperty("user.home")?.takeIf { it.isNotBlank() }?.let(Path::of)
        val config = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let(Path::of)
            ?: home?.resolve(".config")
        // A missing or unreadable user-dirs.dirs gives null, which falls back to Downloads,
        // Documents, then home.
        val dirs = runCatching { config?.resolve("user-dirs.dirs")?.let { Files.readString(it) } }.getOrNull()
        val xdg = home?.let { parseXdgDownload(dirs, it) }
        return resolve(xdg, home) { Files.isDirectory(it) }
    }
}
