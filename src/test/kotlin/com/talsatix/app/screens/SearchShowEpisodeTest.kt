package com.talsatix.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class SearchShowEpisodeTest {
    @get:Rule
    val rule = createComposeRule()
    private val s = ScreensOverStub()
    private val port = RecordingPort()
    private val nav = Nav(Screen.Root(Tab.SEARCH))

    @After
    fun stop() = s.close()

    @Test
    fun aSearchResultOpensItsShowWhoseFollowReachesTheLibraryAndWhoseEpisodePlays() {
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithTag("search.field").performTextInput("morning")
        rule.onNodeWithTag("search.submit").performClick()
        assertEquals(Screen.Results("morning", SearchTab.ALL), nav.top)
        rule.onNodeWithTag("card.morning-wave").performClick()
        assertEquals(listOf("morning"), s.home.search.recents)
        assertEquals(Screen.Show("morning-wave"), nav.top)
        rule.onNodeWithText("Follow").performClick()
        rule.onNodeWithText("Following").assertExists()
        assertEquals(listOf("p1"), s.lib.library.view.podcasts.map { it.id })

        rule.onNodeWithText("First light").performClick()
        rule.onNodeWithText("Dawn talk").assertExists()
        rule.onNodeWithText("Play").performClick()
        assertEquals(listOf("First light"), port.played.map { it.title })
    }
}
