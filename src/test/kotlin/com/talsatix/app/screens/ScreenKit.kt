/*
 * Gathers the fixtures the screen tests share. RecordingPort stands in for the player and only
 * records calls. Nav is a stack in Compose state whose last entry is the drawn screen. Hosted
 * wraps content in DesktopUi with English strings and provides the port as LocalPlayback.
 * ScreensOverStub wires DesktopHome and DesktopLibrary to a StubServer serving CATALOGUE and to an
 * in-memory store, with direct for io, net and main. A test builds ScreensOverStub, draws
 * s.Content(nav) inside Hosted, and closes it afterwards so the stub server stops.
 */
package com.talsatix.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import com.talsatix.app.direct
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.shell.CatalogScreens
import com.talsatix.desktop.shell.ScreenCtx
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.store.AccountId
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.strings.DesktopOcStrings
import java.util.concurrent.CopyOnWriteArrayList

/** A player that keeps what it was asked to do: the items played, the place sought, the queue index jumped to. */
class RecordingPort(@Volatile override var now: NowState? = null, override val queueCount: Int = 0) : PlaybackPort {
    /**
     * Every item handed to play or playNow, in call order; nowItem is the last of them.
     */
    val played = ArrayList<PlayableItem>()
    /**
     * The last position given to seekTo, whatever its SeekBy.
     */
    var position = 0L
    /**
     * The last index given to playAt.
     */
    var at = 0
    /**
     * The queue stays empty and at 0 whatever queueCount is set to.
     */
    override val queueCurrent = 0
    override val queueItems = emptyList<PlayableItem>()
    override fun nowItem() = played.lastOrNull()
    override fun positionMs() = position
    override fun play(items: List<PlayableItem>, start: Int) {
        // Only items[start] is recorded and the rest of the list is dropped; a start outside the
        // list throws IndexOutOfBoundsException.
        played += items[start]
    }
    override fun playNow(item: PlayableItem) {
        played += item
    }
    override fun playAt(index: Int) { at = index }
    override fun playPrevious() = Unit
    /**
     * Flips playing on the current state; with no state, now stays null.
     */
    override fun toggle() { now = now?.copy(playing = !now!!.playing) }
    override fun stop() { now = null }
    override fun seekTo(positionMs: Long, by: SeekBy) { position = positionMs }
    override fun setSpeed(speed: Float) = Unit
    override fun skip(dir: SkipDir) = Unit
}

/** A screen stack as the shell keeps it: the top one is drawn. */
class Nav(first: Screen) {
    /**
     * A state list, so push or removeAt recomposes whatever reads top.
     */
    val stack = mutableStateListOf(first)
    /**
     * last() throws on an empty stack, so a test has to leave at least one screen on it.
     */
    val top: Screen get() = stack.last()
    fun push(screen: Screen) {
        stack += screen
    }
}

/** The screens as the desktop hosts them (English, no artwork fetched), playing into [port]. */
@Composable
fun Hosted(port: PlaybackPort, content: @Composable () -> Unit) = DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) {
    // Screens under content read the recording port as LocalPlayback, so their clicks play into
    // it.
    CompositionLocalProvider(LocalPlayback provides port, LocalArtworkLoader provides null, content = content)
}

/** Stations, a show, a book and a wave on the server stand-in. */
const val CATALOGUE = """{
 "stations": [
  {"id": "st-blue", "slug": "blue-fm", "name": "Blue FM", "city": "Leeds", "rank": 5, "titles": ["Ann Lee - Blue Sky"]},
  {"id": "st-owl", "slug": "night-owl", "name": "Night Owl", "city": "York", "rank": 1, "genres": ["jazz"],
   "schedule": [{"day": 0, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"}, {"day": 1, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"},
    {"day": 2, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"}, {"day": 3, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"},
    {"day": 4, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"}, {"day": 5, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"},
    {"day": 6, "startMin": 0, "endMin": 1440, "showId": "nj", "name": "Night Jazz"}]}
 ],
 "podcasts": [{"slug": "morning-wave", "id": "p1", "title": "Morning Wave", "genres": ["talk"],
  "episodes": [{"id": "e1", "slug": "first-light", "title": "First light", "seconds": 10, "description": "Dawn talk"}]}],
 "books": [{"id": "b1", "slug": "tides", "title": "Tides", "author": "A. Writer",
  "chapters": [{"id": "c1", "slug": "c1", "title": "Chapter 1", "seconds": 5}, {"id": "c2", "slug": "c2", "title": "Chapter 2", "seconds": 5}]}],
 "waves": [{"id": "late", "title": "Late night", "media": "radio", "tags": ["jazz"]}]
}"""

/** [CatalogScreens] over the stand-in's catalogue with a library in memory, every hop on the calling thread. */
class ScreensOverStub(acct: AccountId = AccountId.DEVICE, downloads: (ScreensOverStub) -> DesktopDownloads? = { null }) : AutoCloseable {
    // The catalogue server for home and lib; close() stops it.
    val stub = StubServer(CATALOGUE)
    // The in-memory store that lib reads through its lambda; tests seed it directly.
    val store = StubServer.memoryStore()
    /** The paths Home's reads asked for, in order. */
    val asked = CopyOnWriteArrayList<String>()
    // Wraps the stub's transport so that each request's path is recorded before the request is
    // forwarded.
    val home = DesktopHome(stub.transport().let { t -> object : SyncTransport {
        override fun exchange(request: SyncRequest): SyncAnswer = t.exchange(request.also { asked += it.path })
    } }, io = direct, net = direct, main = direct)
    // lib gets the store and the account through lambdas, and a transport of its own from the
    // stub.
    val lib = DesktopLibrary({ store }, { acct }, stub.transport(), io = direct, net = direct, main = direct)
    // Built after home and lib and given this, so the factory can use them; the default gives no
    // downloads.
    val engine = downloads(this)
    val screens = CatalogScreens(home, lib, downloads = engine)

    /** The screen on top of [nav], as the shell draws it. */
    @Composable
    fun Content(nav: Nav) = screens.Content(nav.top, ScreenCtx(nav::push, 1, Modifier, tab = { nav.push(Screen.Root(it)) }))

    // Stops only the stub server; the store is left as it is.
    override fun close() = stub.close()
}
