package com.talsatix.desktop.tray.awt

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Whether the Windows taskbar is in light theme, from the registry's
 * `SystemUsesLightTheme` value.
 *
 * Returns null on any failure, on unparsable output, or when `reg query`
 * does not finish within 2s (the process is then killed).
 */
fun winTaskbarLight(): Boolean? =
    try {
        // Merging stderr into stdout lets a single read take all output.
        val p = ProcessBuilder(
            "reg", "query",
            """HKCU\Software\Microsoft\Windows\CurrentVersion\Themes\Personalize""",
            "/v", "SystemUsesLightTheme",
        ).redirectErrorStream(true).start()
        // Output is read only after the process exits.
        if (!p.waitFor(2, TimeUnit.SECONDS)) { p.destroyForcibly(); null }
        else parseLightTheme(p.inputStream.readBytes().toString(Charsets.UTF_8))
    } catch (_: Throwable) {
        null
    }

/** Pure parse of the `reg query` output. */
fun parseLightTheme(output: String): Boolean? {
    // Only a line naming both the value and REG_DWORD counts. Its last token is lowercased, so 0X1
    // matches, and any other token, such as 0x2, gives null.
    val line = output.lineSequence()
        .firstOrNull { "SystemUsesLightTheme" in it && "REG_DWORD" in it }
        ?: return null
    // "    SystemUsesLightTheme    REG_DWORD    0x1" — value is the last token.
    return when (line.trim().split(Regex("\\s+")).last().lowercase(Locale.ROOT)) {
        "0x1" -> true   // light taskbar
        "0x0" -> false  // dark taskbar
        else -> null
    }
}
