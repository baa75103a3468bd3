package com.talsatix.desktop

import com.talsatix.ui.strings.DesktopOcStrings
import java.util.Locale

/**
 * Pick the locale to render on desktop.
 *
 * [override] wins when it is one of the available tags; otherwise the system default is matched
 * EXACTLY by full language tag first (so `zh-Hans` and `zh-Hant` each find their own catalog
 * instead of both collapsing onto the first `zh-*` tag), then by bare language, then `"en"`.
 */
fun chooseLocale(
    override: String?,
    system: Locale = Locale.getDefault(),
): String {
    val emitted = DesktopOcStrings.LOCALES
    // The trimmed tag is both checked and returned. A blank or unknown override falls through to
    // the system locale.
    if (override != null && override.trim().let { it in emitted }) return override.trim()
    val sysTag = system.toLanguageTag()
    if (sysTag in emitted) return sysTag
    // The first tag in LOCALES sharing the language wins, so list order decides. For example,
    // "zh-Hant-HK" falls back to the first listed zh-* tag.
    return emitted.firstOrNull { it.substringBefore('-') == system.language } ?: "en"
}

/** True when [locale] (a BCP-47 tag) is Arabic, the only right-to-left locale handled. */
fun isRtl(locale: String): Boolean = locale.substringBefore('-') == "ar"
