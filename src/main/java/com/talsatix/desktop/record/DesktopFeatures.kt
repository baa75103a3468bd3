package com.talsatix.desktop.record

/**
 * The desktop build's feature set — plain `key=value` lines in the `/ocfeatures.txt` resource.
 * Only `recording` is read; it is on only when its value is `on` (any case).
 */
class DesktopFeatures(val recording: Boolean) {
    companion object {
        /** The all-off baseline. */
        val OFF = DesktopFeatures(recording = false)

        /**
         * Pure parse. Unknown keys and lines without `=` are ignored; comments (`#`) and blanks are
         * skipped.
         */
        fun parse(text: String?): DesktopFeatures {
            // Null text parses like empty text, giving the all-off set.
            val flags = text.orEmpty()
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .mapNotNull { line ->
                    val parts = line.split('=', limit = 2)
                    // Splits at the first '=' only, so a value may contain '='. For example,
                    // "recording = on" gives (recording, on).
                    if (parts.size != 2) null else parts[0].trim() to parts[1].trim()
                }
                .toMap()
            // A missing key gives null, which never equals "on", so absent means off. With
            // duplicate keys, toMap keeps the last one.
            return DesktopFeatures(recording = flags["recording"].equals("on", ignoreCase = true))
        }

        /** Read the resource from this build; absent or unreadable means all off. */
        fun load(): DesktopFeatures {
            val text = runCatching {
                DesktopFeatures::class.java.getResourceAsStream("/ocfeatures.txt")
                    ?.use { it.readBytes().decodeToString() }
            }.getOrNull()
            // A missing resource or a failed read gives null, which parses to all off.
            return parse(text)
        }
    }
}
