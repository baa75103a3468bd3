/*
 * Renders through DesktopUi and checks layout direction, the back action and resource loading. The
 * Arabic catalogue must give a right-to-left LocalLayoutDirection, so text sits against the right
 * edge. The sheet showcase is opened by its tag and closed through a DesktopOcBack handed to
 * DesktopUi; dispatch returns true while it closes something and false once nothing is open. Each
 * OcIcon and the wordmark are drawn as images, and each has to lay out with nonzero width and
 * height.
 */
package com.talsatix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.icons.ocWordmark
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DesktopUiTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun arabicCatalogueRendersRightToLeft() {
        // Captured inside the composition so it can be checked after setContent returns.
        var direction: LayoutDirection? = null
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("ar"), desktopArtworkLoader()) {
                direction = LocalLayoutDirection.current
                // The box fills the width, so its bounds span the whole line and show which side
                // the text starts on.
                Box(Modifier.fillMaxWidth().testTag("line")) { Text(ocString(OcStr.tab_library)) }
            }
        }
        val line = rule.onNodeWithTag("line").getBoundsInRoot()
        // Finds the text node by the string the Arabic catalogue holds for tab_library.
        val text = rule.onNodeWithText("المكتبة").getBoundsInRoot()
        assertEquals(LayoutDirection.Rtl, direction)
        // Start is the right edge: the text hugs it and leaves the left of the line empty.
        assertEquals(line.right, text.right)
        assertTrue(text.left > line.left)
    }

    @Test
    fun sheetOpensOverTheContentAndTheBackActionClosesIt() {
        // The same instance is handed to DesktopUi and dispatched by the test.
        val back = DesktopOcBack()
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader(), back) { SheetShowcase(enabled = true) }
        }
        rule.onNodeWithTag(SHEET_OPEN_ID).performClick()
        // The "Library" text exists only while the sheet is open.
        rule.onNodeWithText("Library").assertExists()
        // runOnIdle lets the composition settle first; true means the back action closed the
        // sheet.
        rule.runOnIdle { assertTrue(back.dispatch()) }
        rule.onNodeWithText("Library").assertDoesNotExist()
        // With the sheet closed, nothing handles back and dispatch returns false.
        rule.runOnIdle { assertFalse(back.dispatch()) }
    }

    @Test
    fun everyIconAndTheWordmarkLoadFromTheirResources() {
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) {
                Row {
                    // Each image's content description is its entry name, so the loop below can
                    // find it.
                    OcIcon.entries.forEach { Image(ocIcon(it), it.name, Modifier.size(24.dp)) }
                    // The wordmark gets no size modifier, so its bounds come from the resource
                    // itself.
                    Image(ocWordmark(), "wordmark")
                }
            }
        }
        (OcIcon.entries.map { it.name } + "wordmark").forEach { name ->
            val bounds = rule.onNodeWithContentDescription(name).getBoundsInRoot()
            // Zero bounds in either direction fail the test, naming the icon.
            assertTrue(bounds.width > 0.dp && bounds.height > 0.dp, name)
        }
    }
}
