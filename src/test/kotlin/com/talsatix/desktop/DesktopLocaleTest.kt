package com.talsatix.desktop

import com.talsatix.ui.strings.DesktopOcStrings
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopLocaleTest {
    private fun system(tag: String) = Locale.forLanguageTag(tag)

    @Test
    fun overrideThenExactSystemTagThenLanguageThenEnglishAndOnlyArabicIsRightToLeft() {
        assertEquals("ar", chooseLocale(" ar ", system("zh-Hant")))
        // An override outside LOCALES falls through to the system locale.
        assertEquals("zh-Hant", chooseLocale("fr", system("zh-Hant")))
        assertEquals("zh-Hans", chooseLocale(null, system("zh-Hans-CN")))
        assertEquals("ar", chooseLocale("", system("ar-EG")))
        assertEquals("en", chooseLocale(null, system("de-DE")))
        // Every shipped tag loads its own catalogue; only Arabic is right to left.
        for (tag in DesktopOcStrings.LOCALES) {
            assertEquals(tag, DesktopOcStrings.load(tag).locale)
            assertEquals(tag == "ar", isRtl(tag), tag)
        }
    }
}
