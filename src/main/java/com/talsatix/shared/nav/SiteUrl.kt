package com.talsatix.shared.nav

/** Origin of the product's web pages. */
const val SITE_ORIGIN: String = "https://talsatix.com"

/** Languages the site has pages in besides English, which is at the root. */
private val SITE_LOCALES = setOf("ar", "zh")

/** The site's locale for a UI [language] subtag, or null for the English pages. */
fun siteLocaleFor(language: String): String? = language.lowercase().takeIf { it in SITE_LOCALES }

/** The site address of [path] (starting with "/"), under [locale] when one is given. */
fun siteUrl(path: String, locale: String?): String =
    SITE_ORIGIN + (locale?.let { "/$it" } ?: "") + path
