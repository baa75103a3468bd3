package com.talsatix.app.screens

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.Answer
import com.talsatix.app.MapCache
import com.talsatix.app.MapSettings
import com.talsatix.app.MapTastes
import com.talsatix.app.TestContent
import com.talsatix.app.direct
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeScreen
import com.talsatix.app.surf.SurfController
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.surf.SurfScreen
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.tune.TuneController
import com.talsatix.app.tune.TuneSheet
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.sync.Reachability
import org.junit.After
import org.junit.Rule
import org.junit.Test
import kotlin.random.Random
import kotlin.test.assertEquals

class HomeSurfTuneTest {
    @get:Rule
    val rule = createComposeRule()
    private val content = TestContent()
    private val cache = MapCache()
    private val settings = MapSettings()
    private val now = { 1_000L }
    private val log = { _: String, _: String -> }
    private val port = RecordingPort()
    private val tastes = TasteRepository(MapTastes(), direct, log)
    private val memory = SurfMemoryStore(MapTastes(), direct, now, log)
    private val catalog = CatalogController(cache, settings, content.transport, direct, direct, direct, now, log, memory, tastes)
    private val tune = TuneController(tastes, content.transport, direct, direct, now, log, { _, done -> done(true) }) { seed ->
        catalog.wave = seed.id
        catalog.media = seed.media
    }
    private val surf = SurfController(
        cache, settings, content.transport, direct, direct, direct, now, log, tastes,
        SignalSender(content.transport, direct, direct, { AccountId.DEVICE }, { Reachability.ONLINE }, now, Random(1), log),
        object : StoreClock { override fun wallMs() = 5L }, { true }, memory, { null },
    )
    private val nav = Nav(Screen.Root(Tab.WAVES))

    @After
    fun stop() = content.close()

    private fun station(slug: String, name: String) =
        """{"kind":"station","id":"$slug","slug":"$slug","title":"$name","streamUrl":"https://stream-origin.example/s/$slug"}"""

    @Test
    fun aHomeCardPlaysTuningReadsTheWavesHomeAndSurfPlaysEachCardItShows() {
        content.routes["/stream-origin.example/v1/home"] = { q, _ ->
            val card = if (q["wave"] == "late") station("owl", "Night Owl") else station("blue", "Blue FM")
            Answer(200, """{"blocks":[{"type":"shelf","id":"hot","title":"Hot","cards":[$card]}]}""")
        }
        content.route("/stream-origin.example/v1/waves", """{"waves":[{"id":"late","title":"Late night","media":"radio"}]}""")
        content.route("/stream-origin.example/v1/surf", """{"cards":[${station("one", "Surf One")},${station("two", "Surf Two")}]}""")
        rule.setContent {
            Hosted(port) {
                if (nav.top == Screen.Surf) {
                    LaunchedEffect(Unit) { surf.onShown(true) }
                    SurfScreen(surf, catalog, {}, {}, Modifier, { _, _ -> }, isDesktop = true, showBottomScrim = true, tuneOpen = false)
                } else {
                    HomeScreen(
                        catalog, null, Reachability.ONLINE, { nav.push(Screen.Surf) },
                        { tune.open("HOME", catalog.currentWave, catalog.currentMedia) }, Modifier, nav::push, {}, { true }, {},
                    )
                    TuneSheet(tune) { nav.push(Screen.Surf) }
                }
            }
        }
        rule.onNodeWithContentDescription("Play, Blue FM").performClick()
        rule.onNodeWithTag("home.tune").performClick()
        rule.onNodeWithText("Late night").performClick()
        rule.onNodeWithContentDescription("Play, Night Owl").performClick()
        assertEquals("late", catalog.currentWave)

        rule.onNodeWithTag("home.surf").performClick()
        rule.onNodeWithText("Surf One").assertExists()
        rule.onNodeWithTag("surf.next").performClick()
        rule.onNodeWithText("Surf Two").assertExists()
        assertEquals(listOf("Blue FM", "Night Owl", "Surf One", "Surf Two"), port.played.map { it.title })
    }
}
