package com.talsatix.desktop.tray

import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.media.OsPlayback
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SniTrayTest {
    private val playing = OsMediaState.STOPPED.copy(status = OsPlayback.PLAYING, trackKey = "e1", title = "Morning Show", artist = "Radio One")

    @Test
    fun itemRegistersShowsItsMenuAndRunsAClick() = PrivateBus().use { bus ->
        val commands = CopyOnWriteArrayList<TrayCommand>()
        val hosts = CopyOnWriteArrayList<Boolean>()
        val env = { k: String -> if (k == "DBUS_SESSION_BUS_ADDRESS") bus.address else null }
        fun tray() = trayFor("Linux", env, { k, _ -> k.name.substringAfterLast('_') }, { commands += it }, { hosts += it }, Executors.newSingleThreadExecutor(), log = {})

        // No watcher on the bus: no tray, the window stays the way back.
        assertSame(NoTray, tray())

        val watcher = bus.start("stubs/sni-watcher.py", ready = true)
        val t = tray()
        assertTrue(t.live)
        t.update(playing, windowShown = true)
        fun call(vararg args: String) = bus.run("gdbus", "call", "--address", bus.address, *args)
        val items = call("--dest", "org.kde.StatusNotifierWatcher", "--object-path", "/StatusNotifierWatcher",
            "--method", "org.freedesktop.DBus.Properties.Get", "org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems")
        val item = Regex("org\\.kde\\.StatusNotifierItem-[0-9-]+").find(items)!!.value
        fun menu(vararg args: String) = call("--dest", item, "--object-path", "/MenuBar", *args)
        fun layout() = menu("--method", "com.canonical.dbusmenu.GetLayout", "--", "0", "-1", "@as []")
        awaitTrue { "Morning Show" in layout() }
        val layout = layout()
        assertContains(layout, "'label': <'pause'>")
        assertContains(layout, "'label': <'quit'>")

        menu("--method", "com.canonical.dbusmenu.Event", "$TRAY_ID_PLAY_PAUSE", "clicked", "<0>", "uint32 0")
        menu("--method", "com.canonical.dbusmenu.Event", "$TRAY_ID_QUIT", "clicked", "<0>", "uint32 0")
        assertEquals(listOf(TrayCommand.PLAY_PAUSE, TrayCommand.QUIT), commands)
        assertContains(call("--dest", item, "--object-path", "/StatusNotifierItem", "--method",
            "org.freedesktop.DBus.Properties.Get", "org.kde.StatusNotifierItem", "ToolTip"), "Morning Show")

        // The watcher leaves: the tray says so, and the window is not hidden behind a missing item.
        watcher.destroy()
        awaitTrue { hosts == listOf(false) }
        assertTrue(!t.live)
        t.close()
    }
}
