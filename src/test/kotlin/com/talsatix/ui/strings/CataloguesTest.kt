/*
 * Checks the desktop string catalogues loaded from classpath properties files. Each locale must
 * have text for every key and for every plural form its language uses, every text must format with
 * the arguments callers pass, and English and Arabic results must come out as expected.
 */
package com.talsatix.ui.strings

import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CataloguesTest {
    private fun catalogue(tag: String) = Properties().apply {
        // A UTF-8 reader keeps non-Latin text intact, where Properties.load on a raw stream reads
        // ISO-8859-1.
        CataloguesTest::class.java.getResourceAsStream("/strings/$tag.properties")!!.reader(Charsets.UTF_8).use { load(it) }
    }

    @Test
    fun everyKeyHasTextInEveryCatalogue() {
        for (tag in DesktopOcStrings.LOCALES) {
            val table = catalogue(tag)
            val language = tag.substringBefore('-')
            // The categories seen for counts 0 to 200 decide which NAME.category keys must exist,
            // so Arabic needs more plural keys than English.
            val categories = (0..200).map { DesktopOcStrings.pluralCategory(language, it) }.toSet()
            val missing = OcStr.entries.map { it.name }.filter { table.getProperty(it).isNullOrBlank() } +
                OcPlural.entries.flatMap { key -> categories.map { "${key.name}.$it" } }
                    .filter { table.getProperty(it).isNullOrBlank() }
            assertEquals(emptyList(), missing, tag)
            // Every text must take the arguments its callers pass without a format error.
            val strings = DesktopOcStrings.load(tag)
            // Three arguments are passed to every text, whether it uses none of them or all.
            OcStr.entries.forEach { strings.text(it, "a", "b", "c") }
            OcPlural.entries.forEach { key -> (0..12).forEach { strings.pluralText(key, it, it) } }
        }
    }

    @Test
    fun argumentsAndPluralFormsFollowTheLocale() {
        val en = DesktopOcStrings.load("en")
        assertEquals("Signed in as Ada", en.text(OcStr.sign_in_signed_in_as, "Ada"))
        assertEquals("Downloading… 40%", en.text(OcStr.downloads_progress, "40"))
        assertEquals("1 gap", en.pluralText(OcPlural.desktop_record_ready_gaps, 1, 1))
        assertEquals("2 gaps", en.pluralText(OcPlural.desktop_record_ready_gaps, 2, 2))
        val ar = DesktopOcStrings.load("ar")
        assertEquals(
            listOf("zero", "one", "two", "few", "many", "other", "few"),
            listOf(0, 1, 2, 3, 11, 100, 103).map { DesktopOcStrings.pluralCategory("ar", it) },
        )
        assertTrue(ar.pluralText(OcPlural.desktop_record_ready_gaps, 3, 3).startsWith("3 "))
        // A tag that ships no catalogue gives English.
        assertEquals("en", DesktopOcStrings.load("fr").locale)
    }
}
