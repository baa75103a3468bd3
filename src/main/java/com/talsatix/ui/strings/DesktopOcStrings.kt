package com.talsatix.ui.strings

import java.util.Locale
import java.util.Properties

/**
 * The UI texts of one locale, read from the UTF-8 catalogue `/strings/<tag>.properties`.
 * Texts take `%1$s`-style arguments; a key missing from the catalogue falls back to English.
 */
class DesktopOcStrings private constructor(
    /** BCP-47 tag of the catalogue, one of [LOCALES]. */
    val locale: String,
    private val table: Properties,
    private val fallback: Properties?,
) {
    private val javaLocale: Locale = Locale.forLanguageTag(locale)

    fun text(key: OcStr, vararg args: Any?): String = format(lookup(key.name), args)

    /** The plural form of [key] that fits [count] in this locale, filled with [args]. */
    fun pluralText(key: OcPlural, count: Int, vararg args: Any?): String {
        val pattern = table.getProperty("${key.name}.${pluralCategory(javaLocale.language, count)}")
            ?: lookup("${key.name}.other")
        return format(pattern, args)
    }

    private fun lookup(key: String): String =
        table.getProperty(key) ?: fallback?.getProperty(key) ?: key

    private fun format(pattern: String, args: Array<out Any?>): String =
        String.format(javaLocale, pattern, *args)

    companion object {
        /** The catalogues that ship; the first tag of a language is its default. */
        val LOCALES: List<String> = listOf("en", "ar", "zh-Hans", "zh-Hant")

        /** Loads the catalogue of [locale]; a tag outside [LOCALES] gives English. */
        fun load(locale: String): DesktopOcStrings {
            val tag = locale.takeIf { it in LOCALES } ?: "en"
            return DesktopOcStrings(tag, read(tag), if (tag == "en") null else read("en"))
        }

        private fun read(tag: String): Properties = Properties().apply {
            val stream = DesktopOcStrings::class.java.getResourceAsStream("/strings/$tag.properties")
                ?: error("missing string catalogue $tag")
            stream.reader(Charsets.UTF_8).use { load(it) }
        }

        /** CLDR cardinal plural category of [n] for [language] (the languages in [LOCALES]). */
        internal fun pluralCategory(language: String, n: Int): String = when (language) {
            "ar" -> when {
                n == 0 -> "zero"
                n == 1 -> "one"
                n == 2 -> "two"
                n % 100 in 3..10 -> "few"
                n % 100 in 11..99 -> "many"
                else -> "other"
            }
            "zh" -> "other"
            else -> if (n == 1) "one" else "other"
        }
    }
}
