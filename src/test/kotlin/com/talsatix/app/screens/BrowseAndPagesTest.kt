package com.talsatix.app.screens

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.MapCache
import com.talsatix.app.TestContent
import com.talsatix.app.book.BookController
import com.talsatix.app.book.BookScreen
import com.talsatix.app.browse.BrowseController
import com.talsatix.app.browse.GenreScreen
import com.talsatix.app.browse.GenresScreen
import com.talsatix.app.browse.NoLocalCountry
import com.talsatix.app.browse.NoLocalGenre
import com.talsatix.app.direct
import com.talsatix.app.radioguide.RadioGuideController
import com.talsatix.app.radioguide.RadioGuideScreen
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.sync.Reachability
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertEquals

class BrowseAndPagesTest {
    @get:Rule
    val rule = createComposeRule()
    private val content = TestContent()
    private val cache = MapCache()
    private val now = { 1_000L }
    private val log = { _: String, _: String -> }
    private val port = RecordingPort()

    @After
    fun stop() = content.close()

    @Test
    fun aGenreFromTheGenreListOpensAndItsStationStartsOpening() {
        content.route("/stream-origin.example/v1/browse/genres", """{"title":"Genres","links":[{"id":"jazz","title":"Jazz","count":2}]}""")
        content.route(
            "/stream-origin.example/v1/browse/genres/jazz",
            """{"title":"Jazz","sections":[{"title":"Stations","cards":[{"kind":"station","id":"s1","slug":"blue-fm","title":"Blue FM","logo":"/l.png"}]}]}""",
        )
        val browse = BrowseController(cache, content.transport, direct, direct, direct, now, log, NoLocalCountry, NoLocalGenre)
        val nav = Nav(Screen.Genres)
        rule.setContent {
            Hosted(port) {
                when (val s = nav.top) {
                    is Screen.Genre -> GenreScreen(browse, s.slug, Reachability.ONLINE, nav::push, Modifier)
                    else -> GenresScreen(browse, Reachability.ONLINE, nav::push, Modifier)
                }
            }
        }
        rule.onNodeWithText("Jazz").performClick()
        assertEquals(Screen.Genre("jazz"), nav.top)
        rule.onNodeWithText("Blue FM").performClick()
        assertEquals(Screen.PlayStation("blue-fm", StationHint("Blue FM", "https://stream-origin.example/l.png")), nav.top)
    }

    @Test
    fun aBookChapterPlaysTheBookFromThereAndAGuideEntryPlaysItsStation() {
        val ch = { n: Int -> """{"id":"c$n","slug":"c$n","title":"Chapter $n","audioUrl":"https://stream-origin.example/b/c$n.mp3"}""" }
        content.route("/stream-origin.example/v1/books/tides", """{"id":"b1","slug":"tides","title":"Tides","author":"A. Writer","chapters":[${ch(1)},${ch(2)}]}""")
        content.route(
            "/stream-origin.example/v1/guide",
            """{"entries":[{"station":{"id":"s1","slug":"blue-fm","name":"Blue FM","streamUrl":"https://stream-origin.example/s/blue"},"showId":"x","name":"Night Jazz","startMs":0,"endMs":${Long.MAX_VALUE}}]}""",
        )
        val book = BookController(cache, { null }, content.transport, direct, direct, direct, now, log)
        val guide = RadioGuideController(cache, content.transport, direct, direct, direct, now, log)
        rule.setContent {
            Hosted(port) {
                androidx.compose.foundation.layout.Column {
                    androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { BookScreen(book, null, "tides", Reachability.ONLINE, Modifier) }
                    androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { RadioGuideScreen(guide, Reachability.ONLINE, Modifier) }
                }
            }
        }
        rule.onNodeWithContentDescription("Play, Chapter 2").performClick()
        rule.onNodeWithText("Night Jazz").performClick()
        assertEquals(listOf("Chapter 2", "Blue FM"), port.played.map { it.title })
    }
}
