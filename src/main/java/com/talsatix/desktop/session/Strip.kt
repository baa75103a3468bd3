package com.talsatix.desktop.session

/** One rendering of the sign-in stripe: its [kind], the lines of [texts], the
 * [actions] offered, and an optional [url] (set for
 * [StripKind.BROWSER_FAILED]). */
data class Strip(
    val kind: StripKind,
    val texts: List<StripText> = emptyList(),
    val actions: List<StripAction> = emptyList(),
    val url: String? = null,
)
