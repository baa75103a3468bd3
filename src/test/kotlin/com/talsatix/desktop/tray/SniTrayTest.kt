/*
 * Drives the StatusNotifierItem tray on a private D-Bus session, with the watcher started from
 * stubs/sni-watcher.py. The tests read the item's dbusmenu layout and send click events through
 * the bus's command-line caller. One test covers registration, menu labels, the tooltip, command
 * dispatch and the host-loss callback. The other builds quick picks from a library view, latest
 * episodes and a stored resume position, then checks what each menu entry plays or opens.
 */
package com.talsatix.desktop.tray

import com.talsatix.app.direct
import com.talsatix.desktop.PrivateBus
import com.talsatix.app.store.LibraryView
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.media.OsPlayback
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SniTrayTest {
    /**
     * A playing state with a track key, title and artist, built from STOPPED.
     */
    private val playing = OsMediaState.STOPPED.copy(status = OsPlayback.PLAYING, trackKey = "e1", title = "Morning Show", artist = "Radio One")

    /** The item the watcher on this bus lists. */
    private fun PrivateBus.item() = Regex("org\\.kde\\.StatusNotifierItem-[0-9-]+").find(call("--dest", "org.kde.StatusNotifierWatcher", "--object-path",
        "/StatusNotifierWatcher", "--method", "org.freedesktop.DBus.Properties.Get", "org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems"))!!.value

    private fun PrivateBus.menu(item: String, vararg args: String) = call("--dest", item, "--object-path", "/MenuBar", *args)

    /**
     * GetLayout from the root (id 0) at depth -1, so all levels, with an empty property list.
     */
    private fun PrivateBus.layout(item: String) = menu(item, "--method", "com.canonical.dbusmenu.GetLayout", "--", "0", "-1", "@as []")

    /**
     * Sends a clicked event for the given menu id, with data variant 0 and timestamp 0.
     */
    private fun PrivateBus.click(item: String, id: Int) = menu(item, "--method", "com.canonical.dbusmenu.Event", "$id", "clicked", "<0>", "uint32 0")

    @Test
    fun itemRegistersShowsItsMenuAndRunsAClick() = PrivateBus().use { bus ->
        val commands = CopyOnWriteArrayList<TrayCommand>()
        val hosts = CopyOnWriteArrayList<Boolean>()
        // Labels are the text after the last underscore of each key's name. Commands and
        // host-availability flags go into thread-safe lists because the tray reports them from its
        // executor.
        fun tray() = trayFor("Linux", bus.env, { k, _ -> k.name.substringAfterLast('_') }, { commands += it }, { hosts += it }, Executors.newSingleThreadExecutor(), log = {})

        // No watcher on the bus: no tray, the window stays the way back.
        assertSame(NoTray, tray())

        val watcher = bus.start("stubs/sni-watcher.py", ready = true)
        val t = tray()
        assertTrue(t.live)
        t.update(playing, windowShown = true)
        val item = bus.item()
        // Polls until the title shows in the layout, because the tray updates through its
        // executor.
        awaitTrue { "Morning Show" in bus.layout(item) }
        val layout = bus.layout(item)
        assertContains(layout, "'label': <'pause'>")
        assertContains(layout, "'label': <'quit'>")

        bus.click(item, TRAY_ID_PLAY_PAUSE)
        bus.click(item, TRAY_ID_QUIT)
        // The two clicks arrive as commands in the order sent.
        assertEquals(listOf(TrayCommand.PLAY_PAUSE, TrayCommand.QUIT), commands)
        // Checks the ToolTip property, whose title is read as a variant.
        assertContains(bus.call("--dest", item, "--object-path", "/StatusNotifierItem", "--method",
            "org.freedesktop.DBus.Properties.Get", "org.kde.StatusNotifierItem", "ToolTip"), "'Morning Show')>") // a variant, as hosts read it

        // The watcher leaves: the tray says so, and the window is not hidden behind a missing item.
        watcher.destroy()
        // Killing the watcher makes the tray report exactly one false, and live turns false.
        awaitTrue { hosts == listOf(false) }
        assertTrue(!t.live)
        t.close()
    }

    @Test
    fun quickPicksFromTheLibraryReachThePlayer() = PrivateBus().use { bus ->
        val show = CatalogPodcast("p1", "show", "The Show", null)
        // Builds episode n of the show, published at at (1 000 ms by default).
        fun ep(n: Int, at: Long = 1_000) = CatalogEpisode("e$n", "ep-$n", "Episode $n", "https://cdn.example/e$n.mp3", null, 1_800, at)
        val heard = episodePlayable(show, ep(1), 2_000)!!
        val view = LibraryView(
            stations = listOf(LibraryRow("s1", RecordKind.STATION, "radio-one", "Radio One")),
            history = listOf(HistoryRow(RecordKind.EPISODE, "e1", "Episode 1", "The Show", null, heard, heard, 1_500)),
        )
        // The third episode is not out yet at 2 000 ms: it gets no row.
        val latest = listOf(LatestEpisode(show, ep(2), "The Show"), LatestEpisode(show, ep(3, at = 9_000), "The Show"))
        val store = StubServer.memoryStore()
        // A stored position of 600 000 of 1 800 000 ms for e1, which the continue entry picks up.
        store.putPosition(AccountId("a"), PositionInput(RecordKind.EPISODE, "e1", 600_000, 1_800_000, false))
        // refresh reads the stored position for account a at once, through the direct executor.
        val resume = TrayResume({ store }, { AccountId("a") }, direct).apply { refresh(view) }
        // nowMs 2 000 decides which latest episodes are out.
        val quick = trayQuickOf(view, latest, resume.current(), nowMs = 2_000)

        val played = CopyOnWriteArrayList<PlayableItem>()
        val opened = CopyOnWriteArrayList<String>()
        bus.start("stubs/sni-watcher.py", ready = true)
        // The label formatter appends the label's arguments, so the layout check can see them;
        // each pick goes through runQuickPick into the played or opened list.
        val t = trayFor("Linux", bus.env, { k, a -> k.name.substringAfterLast('_') + a }, {}, {}, Executors.newSingleThreadExecutor(),
            picked = { runQuickPick(view, it, { i -> played += i }, { s -> opened += s }, quick) }, log = {})
        t.update(OsMediaState.STOPPED, windowShown = true, quick = quick)
        val item = bus.item()
        awaitTrue { "continue[Episode 1, 20]" in bus.layout(item) }
        assertEquals(1, quick.latest.size)
        // Clicks continue, then the first latest, first recent and first favourite entry.
        for (id in listOf(TRAY_ID_CONTINUE, TRAY_ID_LATEST_FIRST, TRAY_ID_RECENTS_FIRST, TRAY_ID_FAVOURITES_FIRST)) {
            bus.click(item, id)
        }
        // Continue and the recent entry both play episode 1; the latest entry plays episode 2.
        assertEquals(listOf(heard, episodePlayable(show, ep(2), 2_000), heard), played)
        // The favourite station is opened by its slug instead of being played.
        assertEquals(listOf("radio-one"), opened)
        t.close()
    }
}
