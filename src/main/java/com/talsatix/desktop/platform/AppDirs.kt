package com.talsatix.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

/**
 * Per-OS application directories. Linux follows XDG. Resolution is pure (os name, env, home, variant) so every
 * platform can be resolved anywhere; [current] only binds it to the running JVM
 */
data class AppDirs(
    val data: Path,
    val cache: Path,
    val logs: Path,
    // Defaults to data; only Windows puts it in a separate tree
    val local: Path = data,
) {
    /**
     * Derived from local, so on Windows auth stays out of the roaming tree.
     */
    val auth: Path get() = local.resolve("auth")

    /**
     * Create all directories, owner-only (0700) where POSIX permissions are supported, and strip any non-owner
     * bits from existing ones. Failures propagate
     */
    fun ensure() {
        // distinct() drops local when it equals data, so each directory is handled once.
        for (dir in listOf(data, local, cache, logs).distinct()) {
            // A file system that cannot report its attribute views is treated as non-POSIX.
            val posix = runCatching { dir.fileSystem.supportedFileAttributeViews().contains("posix") }.getOrDefault(false)
            if (!Files.isDirectory(dir)) {
                if (posix) {
                    Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(OWNER_ONLY))
                } else {
                    Files.createDirectories(dir)
                }
            }
            if (posix) {
                val now = Files.getPosixFilePermissions(dir)
                // Keep only the owner bits the directory already has
                val tight = now.filter { it in OWNER_ONLY }.toSet()
                // Example: rwxr-xr-x becomes rwx------, while r-x------ stays as is because bits
                // are only removed; nothing is written when unchanged.
                if (tight != now) Files.setPosixFilePermissions(dir, tight)
            }
        }
    }

    companion object {
        private const val LINUX = "talsatix"
        private const val APP = "TalsaTix"
        private val OWNER_ONLY: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")

        // Optional install variant appended as "-variant"; any other shape is ignored
        private val VARIANT = Regex("^[a-z]{1,12}$")

        fun resolve(osName: String, env: Map<String, String>, home: String, variant: String? = null): AppDirs {
            val os = osName.lowercase()
            // Example: variant "beta" gives "talsatix-beta" and "TalsaTix-beta"; "Beta", "" or
            // "a-b" fail the pattern and add no suffix.
            val suffix = variant?.takeIf { it.matches(VARIANT) }?.let { "-$it" }.orEmpty()
            val linux = LINUX + suffix
            val app = APP + suffix
            val h = Paths.get(home)
            // Blank values count as unset.
            fun envPath(k: String): Path? = env[k]?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            // A relative XDG value is ignored, exactly like an unset one
            fun xdg(k: String, fallback: Path): Path = envPath(k)?.takeIf { it.isAbsolute } ?: fallback
            return when {
                // "darwin" contains "win", so macOS names are excluded here before this branch
                // could claim them.
                os.contains("win") && !os.contains("darwin") -> {
                    val roaming = envPath("APPDATA") ?: h.resolve("AppData").resolve("Roaming")
                    val local = envPath("LOCALAPPDATA") ?: h.resolve("AppData").resolve("Local")
                    // Data roams under APPDATA, while local (and so auth), cache and logs stay
                    // under LOCALAPPDATA, e.g. Local\OndaCast\Data\auth.
                    AppDirs(roaming.resolve(app), local.resolve(app).resolve("Cache"), local.resolve(app).resolve("Logs"), local.resolve(app).resolve("Data"))
                }
                os.contains("mac") || os.contains("darwin") -> {
                    val lib = h.resolve("Library")
                    AppDirs(lib.resolve("Application Support").resolve(app), lib.resolve("Caches").resolve(app), lib.resolve("Logs").resolve(app))
                }
                else -> AppDirs(
                    xdg("XDG_DATA_HOME", h.resolve(".local").resolve("share")).resolve(linux),
                    xdg("XDG_CACHE_HOME", h.resolve(".cache")).resolve(linux),
                    // Logs live under the XDG state directory
                    xdg("XDG_STATE_HOME", h.resolve(".local").resolve("state")).resolve(linux).resolve("logs"),
                )
            }
        }

        /**
         * Without user.home the paths become relative to the working directory.
         */
        fun current(): AppDirs =
            resolve(
                System.getProperty("os.name").orEmpty(),
                System.getenv(),
                System.getProperty("user.home") ?: ".",
                // Install variant from the -Doc.dirs system property, if any
                variant = System.getProperty("oc.dirs"),
            )
    }
}
