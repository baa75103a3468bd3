package com.talsatix.shared.player

/** Dashes and tildes that stations put between artist and title. */
private val SEPARATOR = Regex("\\s+[–—~|]\\s+")
private val SPACES = Regex("\\s+")

/**
 * The title rules for live titles: spaces are tidied and the artist–title separator made " - ";
 * a title that is only the station's own name, a web address, or has no letter or digit in it
 * is no song, and gives null.
 */
fun applyTitleRules(raw: String, stationTitle: String): String? {
    val t = raw.replace(SPACES, " ").trim().replace(SEPARATOR, " - ").trim(' ', '-')
    if (t.none { it.isLetterOrDigit() }) return null
    if (t.equals(stationTitle.trim(), ignoreCase = true)) return null
    val lower = t.lowercase()
    if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.")) return null
    return t
}
