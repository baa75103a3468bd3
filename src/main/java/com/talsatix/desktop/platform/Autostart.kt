package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * XDG autostart desktop entry. Linux only: elsewhere enable() reports false and disable() reports true
 */
class Autostart(
    private val os: String = System.getProperty("os.name").orEmpty(),
    private val config: Path = defaultConfigHome(),
    // Command written to the entry's Exec= line
    private val exec: String = defaultExec(),
    private val name: String = "TalsaTix",
) {
    /**
     * Only os names starting with "linux", in any case, qualify.
     */
    val supported: Boolean get() = os.lowercase().startsWith("linux")

    val file: Path get() = config.resolve("autostart").resolve("talsatix.desktop")

    fun enabled(): Boolean = supported && Files.isRegularFile(file)

    // Written through a temp file and an atomic move; any failure yields false instead of an exception
    fun enable(): Boolean {
        if (!supported) return false
        return runCatching {
            Files.createDirectories(file.parent)
            // The temp file sits in the target directory so the atomic move stays on one file
            // system.
            val tmp = Files.createTempFile(file.parent, "talsatix", ".tmp")
            Files.writeString(tmp, entry())
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            true
        }.getOrDefault(false)
    }

    fun disable(): Boolean {
        // An unsupported platform never has an entry, so disabling counts as done.
        if (!supported) return true
        // An already missing file also counts as success.
        return runCatching { Files.deleteIfExists(file); true }.getOrDefault(false)
    }

    // The Exec path is quoted only if it contains a space
    fun entry(): String {
        // Example: "/opt/Onda Cast/talsatix" is written as Exec="/opt/Onda Cast/talsatix".
        val quoted = exec.any { it == ' ' }
        return buildString {
            append("[Desktop Entry]\n")
            append("Type=Application\n")
            append("Name=").append(name).append('\n')
            append("Exec=").append(if (quoted) "\"$exec\"" else exec).append('\n')
            append("Terminal=false\n")
            append("X-GNOME-Autostart-enabled=true\n")
        }
    }

    companion object {
        // Only a non-blank absolute XDG_CONFIG_HOME is used; otherwise ~/.config
        fun defaultConfigHome(): Path =
            System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() && it.startsWith("/") }?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), ".config")

        // The jpackage launcher path when set and non-blank, else the plain command name
        fun defaultExec(): String =
            System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() } ?: "talsatix"
    }
}
