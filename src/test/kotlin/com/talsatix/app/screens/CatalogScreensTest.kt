/*
 * Drives the catalogue screens with Compose UI tests over ScreensOverStub, with a RecordingPort
 * that collects what gets played. Each test builds a Nav from a start screen, hosts s.Content(nav)
 * inside Hosted, and clicks nodes by tag, text or content description. It then checks nav.top, the
 * played titles, the request paths in s.asked or the controllers' state. Where the check depends
 * on a server read, it calls waitForIdle first.
 */
package com.talsatix.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Home, surf, search, browse and the detail pages, as CatalogScreens hosts them over the stand-in. */
class CatalogScreensTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Holds the server and the controllers; closed after each test.
     */
    private val s = ScreensOverStub()
    /**
     * Collects each item sent to play, in order.
     */
    private val port = RecordingPort()

    @After
    fun stop() = s.close()

    @Test
    fun aHomeCardPlaysTuningReadsTheWavesHomeAndSurfPlaysEachCardItShows() {
        val nav = Nav(Screen.Root(Tab.WAVES))
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithContentDescription("Play, Blue FM").performClick()
        rule.onNodeWithTag("home.tune").performClick()
        rule.onNodeWithText("Late night").performClick()
        // The wave's Home leads with its jazz station.
        rule.onNodeWithContentDescription("Play, Night Owl").performClick()
        // The chosen wave's id is now the catalog controller's currentWave.
        assertEquals("late", s.home.catalog.currentWave)

        rule.onNodeWithTag("home.surf").performClick()
        assertEquals(Screen.Surf, nav.top)
        rule.onNodeWithTag("surf.next").performClick()
        rule.waitForIdle()
        // Surf deals the tuned wave's deck: its jazz station first.
        assertTrue("/v1/surf?wave=late" in s.asked)
        // The first two plays come from Home cards, the last two from the cards surf shows.
        assertEquals(listOf("Blue FM", "Night Owl", "Night Owl", "Blue FM"), port.played.map { it.title })
    }

    @Test
    fun aYoursRowOpensItsStationAndAChartArtistIsReadOnce() {
        // The station is listed before the content is set, so the Yours row already holds it.
        s.lib.library.setListed(LibraryList.STATION, LibraryRow("st-blue", RecordKind.STATION, "blue-fm", "Blue FM"), true)
        val nav = Nav(Screen.Root(Tab.WAVES))
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithText("Yours").performClick()
        rule.onNodeWithTag("home.yours.st-blue").performClick()
        assertEquals(Screen.PlayStation("blue-fm", StationHint("Blue FM", null)), nav.top)

        // Offline each read of the artist fails, so each open shows as a request.
        nav.stack.removeLast()
        // The server is closed after the pop, so the artist read below fails.
        s.stub.close()
        rule.onNodeWithText("1. Ann Lee").performClick()
        assertEquals(Screen.Artist("ann-lee"), nav.top)
        rule.waitForIdle()
        // Counts requests whose path has the artists route: one open gives one request.
        assertEquals(1, s.asked.count { "/v1/artists/" in it })
    }

    @Test
    fun aSearchResultOpensItsShowWhoseFollowReachesTheLibraryAndWhoseEpisodePlays() {
        val nav = Nav(Screen.Root(Tab.SEARCH))
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithTag("search.field").performTextInput("morning")
        rule.onNodeWithTag("search.submit").performClick()
        assertEquals(Screen.Results("morning", SearchTab.ALL), nav.top)
        rule.onNodeWithTag("card.morning-wave").performClick()
        // Opening a result records the submitted query in recents.
        assertEquals(listOf("morning"), s.home.search.recents)
        assertEquals(Screen.Show("morning-wave"), nav.top)
        rule.onNodeWithText("Follow").performClick()
        rule.onNodeWithText("Following").assertExists()
        // Following puts the show's podcast id into the library view.
        assertEquals(listOf("p1"), s.lib.library.view.podcasts.map { it.id })

        rule.onNodeWithText("First light").performClick()
        rule.onNodeWithText("Dawn talk").assertExists()
        rule.onNodeWithText("Play").performClick()
        assertEquals(listOf("First light"), port.played.map { it.title })
    }

    @Test
    fun aGenreFromTheGenreListOpensAndItsStationStartsOpening() {
        val nav = Nav(Screen.Genres)
        rule.setContent { Hosted(port) { s.Content(nav) } }
        rule.onNodeWithText("Jazz").performClick()
        assertEquals(Screen.Genre("jazz"), nav.top)
        rule.onNodeWithText("Night Owl").performClick()
        // Clicking a genre's station opens PlayStation for its slug.
        assertEquals("night-owl", (nav.top as Screen.PlayStation).slug)
    }

    @Test
    fun aBookChapterPlaysTheBookFromThereAndAGuideEntryPlaysItsStation() {
        val book = Nav(Screen.Book("tides"))
        val guide = Nav(Screen.RadioGuide)
        // Two screens share one column at half height each, so both are on screen at once.
        rule.setContent {
            Hosted(port) {
                Column {
                    Box(Modifier.weight(1f)) { s.Content(book) }
                    Box(Modifier.weight(1f)) { s.Content(guide) }
                }
            }
        }
        rule.onNodeWithContentDescription("Play, Chapter 2").performClick()
        // Several nodes show this text; the first match is the guide entry that is clicked.
        rule.onAllNodesWithText("Night Jazz")[0].performClick()
        assertEquals(listOf("Chapter 2", "Night Owl"), port.played.map { it.title })
    }
}
