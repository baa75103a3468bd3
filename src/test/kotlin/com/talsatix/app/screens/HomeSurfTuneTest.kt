package com.talsatix.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class HomeSurfTuneTest {
    @get:Rule
    val rule = createComposeRule()
    private val s = ScreensOverStub()
    private val port = RecordingPort()
    private val nav = Nav(Screen.Root(Tab.WAVES))

    @After
    fun stop() = s.close()

    @Test
    fun aHomeCardPlaysTuningReadsTheWavesHomeAndSurfPlaysEachCardItShows() {
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithContentDescription("Play, Blue FM").performClick()
        rule.onNodeWithTag("home.tune").performClick()
        rule.onNodeWithText("Late night").performClick()
        // The wave's Home leads with its jazz station.
        rule.onNodeWithContentDescription("Play, Night Owl").performClick()
        assertEquals("late", s.home.catalog.currentWave)

        rule.onNodeWithTag("home.surf").performClick()
        assertEquals(Screen.Surf, nav.top)
        rule.onNodeWithTag("surf.next").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Blue FM", "Night Owl", "Blue FM", "Night Owl"), port.played.map { it.title })
    }
}
