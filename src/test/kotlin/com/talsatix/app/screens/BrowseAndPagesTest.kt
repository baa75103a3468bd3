package com.talsatix.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.shared.nav.Screen
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class BrowseAndPagesTest {
    @get:Rule
    val rule = createComposeRule()
    private val s = ScreensOverStub()
    private val port = RecordingPort()

    @After
    fun stop() = s.close()

    @Test
    fun aGenreFromTheGenreListOpensAndItsStationStartsOpening() {
        val nav = Nav(Screen.Genres)
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithText("Jazz").performClick()
        assertEquals(Screen.Genre("jazz"), nav.top)
        rule.onNodeWithText("Night Owl").performClick()
        assertEquals("night-owl", (nav.top as Screen.PlayStation).slug)
    }

    @Test
    fun aBookChapterPlaysTheBookFromThereAndAGuideEntryPlaysItsStation() {
        val book = Nav(Screen.Book("tides"))
        val guide = Nav(Screen.RadioGuide)
        rule.setContent {
            Hosted(port) {
                Column {
                    Box(Modifier.weight(1f)) { s.Content(book) }
                    Box(Modifier.weight(1f)) { s.Content(guide) }
                }
            }
        }
        rule.onNodeWithContentDescription("Play, Chapter 2").performClick()
        rule.onAllNodesWithText("Night Jazz")[0].performClick()
        assertEquals(listOf("Chapter 2", "Night Owl"), port.played.map { it.title })
    }
}
