/*
 * Renders the Gallery composable with English strings and the desktop artwork loader, then looks
 * up each section by test tag or text: the gallery field, the kit's save label, the bars' brand
 * and a tab, and the Now Playing title, rings and seek segments. Every lookup runs against the one
 * composition set at the start, so the test needs no clicks and no waiting.
 */
package com.talsatix.desktop.gallery

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.talsatix.app.player.NowRingMode
import com.talsatix.app.ui.tabTestId
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import org.junit.Rule
import org.junit.Test

/** Job 45: the gallery opens inside DesktopUi with its kit, bars and Now Playing sections. */
class GalleryTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun galleryShowsTheKitTheBarsAndTheNowPlayingParts() {
        val strings = DesktopOcStrings.load("en")
        // setContent has to come before any onNode lookup, and the rule allows only one setContent
        // per test.
        rule.setContent { Gallery(strings, desktopArtworkLoader()) }
        rule.onNodeWithTag("gallery.field").assertExists()
        rule.onNodeWithText(strings.text(OcStr.tune_mix_save)).assertExists()
        rule.onNodeWithText(BarsKeys.BRAND).assertExists()
        rule.onNodeWithTag(tabTestId(Tab.WAVES)).assertExists()
        rule.onNodeWithTag("gallery.np.title").assertTextEquals(strings.text(OcStr.home_greeting_hello))
        // Every NowRingMode entry needs a ring node tagged with its own name, so a new enum entry
        // fails this test until the gallery shows it too.
        NowRingMode.entries.forEach { rule.onNodeWithTag("gallery.np.ring.${it.name}").assertExists() }
        rule.onNodeWithTag("gallery.np.ring.now").assertExists()
        rule.onNodeWithTag("seek.segment.2").assertExists()
        // On air and just played each lead to the guide.
        rule.onAllNodesWithText(strings.text(OcStr.more_radio_guide)).assertCountEquals(2)
    }
}
