package com.talsatix.desktop.video

import java.io.File

/** The video helper binary: the bundled one in `resourcesDir` when it exists,
 *  else a non-blank `override` path, else the bundled path even though it is
 *  missing; null when neither a resources dir nor an override is given. */
fun helperFile(resourcesDir: String?, osName: String, override: String?): File? {
    // The platform is matched by the lowercased `os.name` prefix, so "Windows 11" and "windows"
    // both pick the `.exe` name.
    val win = osName.lowercase().startsWith("windows")
    val name = if (win) "talsatix-video.exe" else "talsatix-video"
    // Only an existing regular file counts as bundled. A missing path or a directory falls through
    // to the override.
    val bundled = resourcesDir?.let { File(it, name) }?.takeIf { it.isFile }
    return bundled
        ?: override?.takeIf { it.isNotBlank() }?.let { File(it) }
        ?: resourcesDir?.let { File(it, name) }
}

/**
 * Outside a packaged app the resources property is unset, so only `OC_VIDEO_HOST` can supply the
 * helper.
 */
internal fun defaultHelper(): File? {
    val resources = System.getProperty("compose.application.resources.dir")
    val os = System.getProperty("os.name")
    // `OC_VIDEO_HOST` is used when no helper is bundled in the resources dir.
    return helperFile(
        resourcesDir = resources,
        osName = os,
        override = System.getenv("OC_VIDEO_HOST"),
    )
}

/** Whether this JVM run has a display to show video on. Linux with neither
 *  X11 (`DISPLAY`) nor Wayland (`WAYLAND_DISPLAY`) counts as headless; every
 *  other OS returns `true` without reading the env vars. */
internal fun defaultHasDisplay(): Boolean {
    val os = System.getProperty("os.name").lowercase()
    if (!os.startsWith("linux")) return true
    // An empty `DISPLAY` counts as unset, the same as a missing one.
    return !System.getenv("DISPLAY").isNullOrEmpty() ||
        !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()
}
