package com.talsatix.desktop.shell

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talsatix.app.ui.FrameNav
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.shell.chrome.CHROME_MODE_SWITCH
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.ModeSwitch
import com.talsatix.desktop.shell.chrome.WindowChrome
import com.talsatix.desktop.shell.chrome.chromeFlags
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.strings.DesktopOcStrings
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ChromeAndHistoryTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theModeSwitchTogglesWideAndSavesIt() {
        val dir = Files.createTempDirectory("chrome")
        val prefs = AtomicReference(WindowPrefs.read(dir))
        val mode = WindowModeState(prefs, dir, supported = false) { it.run() }
        val before = mode.wide
        rule.setContent {
            DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) {
                WindowChrome(
                    chromeFlags(ChromePlatform.LINUX, false), {}, {},
                    modeSwitch = ModeSwitch(mode.wide) { mode.chooseWide(!mode.wide) },
                )
            }
        }
        rule.onNodeWithContentDescription(if (before) "Compact window" else "Wide window").assertExists()
        rule.onNodeWithTag(CHROME_MODE_SWITCH).performClick()
        rule.waitForIdle()
        assertEquals(!before, mode.wide)
        assertEquals(!before, WindowPrefs.read(dir).wide)
        rule.onNodeWithContentDescription(if (before) "Wide window" else "Compact window").assertExists()
        rule.onNodeWithTag(CHROME_MODE_SWITCH).performClick()
        rule.waitForIdle()
        assertEquals(before, mode.wide)
    }

    @Test
    fun historyReplaysTabsAndPagesAndAFreshStepDropsForward() {
        val history = DesktopHistory()
        val frame = FrameNav { history.record(it) }
        history.attach(frame)
        frame.push(Screen.Charts)
        frame.tap(Tab.SEARCH)
        frame.push(Screen.Results("news", SearchTab.ALL))
        assertTrue(history.back())
        assertEquals(Screen.Root(Tab.SEARCH), frame.nav.current)
        assertTrue(history.back())
        assertEquals(Tab.WAVES, frame.nav.tab)
        assertEquals(Screen.Charts, frame.nav.current)
        assertTrue(history.forward())
        assertEquals(Screen.Root(Tab.SEARCH), frame.nav.current)
        assertTrue(history.canGoForward)
        frame.push(Screen.Surf)
        assertFalse(history.canGoForward)
        history.backAction()
        assertEquals(Screen.Root(Tab.SEARCH), frame.nav.current)
        while (history.back()) Unit
        assertEquals(Screen.Root(Tab.WAVES), frame.nav.current)
    }
}
