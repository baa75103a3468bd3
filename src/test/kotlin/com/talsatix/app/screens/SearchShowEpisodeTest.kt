package com.talsatix.app.screens

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talsatix.app.MapCache
import com.talsatix.app.TestContent
import com.talsatix.app.direct
import com.talsatix.app.library.SavedController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.search.NoLocalStations
import com.talsatix.app.search.NoRbFallback
import com.talsatix.app.search.RecentStore
import com.talsatix.app.search.ResultsScreen
import com.talsatix.app.search.SearchController
import com.talsatix.app.search.SearchScreen
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.ShowController
import com.talsatix.app.show.ShowScreen
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryFill
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.desktop.download.StubServer
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class SearchShowEpisodeTest {
    @get:Rule
    val rule = createComposeRule()
    private val content = TestContent()
    private val cache = MapCache()
    private val now = { 1_000L }
    private val log = { _: String, _: String -> }
    private val store = StubServer.memoryStore()
    private val acct = { AccountId.DEVICE }
    private val port = RecordingPort()
    private val recents = object : RecentStore {
        var kept = emptyList<String>()
        override fun load() = kept
        override fun save(list: List<String>) { kept = list }
    }
    private val search = SearchController(
        content.transport, recents, direct, direct, direct, { _, r -> r.run(); {} }, { Reachability.ONLINE }, now, log,
        NoLocalStations, NoRbFallback,
    )
    private val show = ShowController(cache, content.transport, direct, direct, direct, now, log, null)
    private val episode = EpisodeController(cache, content.transport, direct, direct, direct, now, log)
    private val saved = SavedController({ store }, acct, direct, direct, {}, now)
    private val library = LibraryController(
        { store }, acct, direct, direct, LibraryFill({ store }, content.transport, direct, direct, now, log), {}, now, log,
    )
    private val nav = Nav(Screen.Root(Tab.SEARCH))

    @After
    fun stop() = content.close()

    private val podcast = """{"id":"p1","slug":"morning-wave","title":"Morning Wave"}"""
    private val firstLight = """{"id":"e1","slug":"first-light","title":"First light","audioUrl":"https://stream-origin.example/media/e1.mp3","durationSeconds":600}"""

    private fun show() = rule.setContent {
        Hosted(port) {
            when (val s = nav.top) {
                is Screen.Results -> ResultsScreen(search.resultsFor(s.query, s.tab), search::submit, nav::push, Modifier)
                is Screen.Show -> ShowScreen(show, library, s.slug, Reachability.ONLINE, nav::push, Modifier, saved)
                is Screen.Episode -> EpisodeScreen(
                    episode, s.podcastSlug, s.episodeSlug, Reachability.ONLINE, nav::push, saved,
                    JumpBack({ 0L }, { _, _ -> {} }, {}), TranscriptController(cache, direct, direct, now, log),
                    StoreEpisodeProgress(store, acct), direct, direct, { _, _ -> }, Modifier,
                )
                else -> SearchScreen(search, 1, { q -> nav.push(Screen.Results(q, SearchTab.ALL)) }, nav::push, Modifier, SearchTab.ALL)
            }
        }
    }

    @Test
    fun aSearchResultOpensItsShowWhoseFollowReachesTheLibraryAndWhoseEpisodePlays() {
        content.route(
            "/stream-origin.example/v1/search",
            """{"rows":[{"kind":"show",${podcast.drop(1).dropLast(1)}},{"kind":"station","id":"s1","slug":"wave-fm","title":"Wave FM"}]}""",
        )
        content.route("/stream-origin.example/v1/podcasts/morning-wave", """{"podcast":$podcast,"episodes":[$firstLight]}""")
        content.route("/stream-origin.example/v1/podcasts/morning-wave/first-light", """{"podcast":$podcast,"episode":$firstLight,"description":"Dawn talk"}""")
        show()
        rule.onNodeWithTag("search.field").performTextInput("wave")
        rule.onNodeWithTag("search.submit").performClick()
        rule.onNodeWithText("Wave FM").assertExists()
        assertEquals(listOf("wave"), search.recents)

        rule.onNodeWithText("Morning Wave").performClick()
        assertEquals(Screen.Show("morning-wave"), nav.top)
        rule.onNodeWithText("Follow").performClick()
        rule.onNodeWithText("Following").assertExists()
        assertEquals(listOf("p1"), library.view.podcasts.map { it.id })

        rule.onNodeWithText("First light").performClick()
        rule.onNodeWithText("Dawn talk").assertExists()
        rule.onNodeWithText("Play").performClick()
        assertEquals(listOf("https://stream-origin.example/media/e1.mp3"), port.played.map { it.source.href })
    }
}
