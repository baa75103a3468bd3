package com.talsatix.desktop.shell.panel

import java.awt.Point
import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PanelControllerTest {
    // 1920x1080 with a 40 px taskbar at the bottom.
    private val screen = ScreenArea(Rectangle(0, 0, 1920, 1080), Rectangle(0, 0, 1920, 1040))

    private class Window : PanelWindow {
        val placed = mutableListOf<Rectangle>()
        override var shown = false
        override fun showAt(b: Rectangle) { placed.add(b); shown = true }
        override fun hide() { shown = false }
    }

    @Test
    fun trayToggleDocksAtTheTaskbarAndFocusLossGuardsTheNextToggle() {
        var now = 10_000L
        val lines = mutableListOf<String>()
        val panel = PanelController(Session.WINDOWS, { now }, { listOf(screen) }, { lines.add(it) })
        val w = Window()
        // A toggle before the window exists is replayed on bind.
        panel.toggle(Point(1700, 1060))
        panel.bind(w)
        // Centred on the tray icon, clamped 8 px inside the work area, above the taskbar.
        assertEquals(Rectangle(1920 - 8 - 480, 1040 - 8 - 880, 480, 880), w.placed.single())

        // Focus lost before it was ever gained does not hide.
        panel.focusLost()
        assertTrue(panel.shown)
        panel.focusGained()
        panel.focusLost()
        assertFalse(panel.shown)
        // The click on the tray icon that caused the focus loss must not reopen it at once.
        now += 300
        panel.toggle(Point(1700, 1060))
        assertFalse(panel.shown)
        now += 300
        panel.toggle(Point(300, 1060))
        assertEquals(Rectangle(300 - 240, 1040 - 8 - 880, 480, 880), w.placed.last())
        panel.toggle(null)
        assertFalse(panel.shown)
        assertEquals(listOf("hide reason=FOCUS", "toggle guarded", "hide reason=TOGGLE"), lines)
    }

    @Test
    fun edgesAndWaylandFallBackToAParkedCorner() {
        val topBar = ScreenArea(Rectangle(0, 0, 1920, 1080), Rectangle(0, 32, 1920, 1048))
        assertEquals(Edge.TOP, edgeOf(null, topBar, Session.X11))
        val leftDock = ScreenArea(Rectangle(0, 0, 1920, 1080), Rectangle(64, 0, 1856, 1080))
        assertEquals(Edge.LEFT, edgeOf(null, leftDock, Session.WINDOWS))
        assertEquals(Edge.LEFT, edgeOf(Point(10, 500), leftDock, Session.WINDOWS))
        assertEquals(Edge.BOTTOM, edgeOf(null, ScreenArea(screen.bounds, screen.bounds), Session.WINDOWS))
        assertEquals(Session.WAYLAND, panelSession("Linux", mapOf("WAYLAND_DISPLAY" to "wayland-0")::get))
        assertEquals(Session.WINDOWS, panelSession("Windows 11") { null })
        assertFalse(panelSupported(Session.WAYLAND))

        val panel = PanelController(Session.WAYLAND, { 0L }, { listOf(topBar) }) {}
        val w = Window()
        panel.bind(w)
        panel.show(Point(900, 10))
        assertEquals(Rectangle(900 - 240, 32 + 8, 480, 880), w.placed.last())
        // The compositor put it elsewhere: from now on the anchor is dropped.
        panel.placed(Point(660, 40), Point(0, 0))
        panel.hide(HideReason.ESC)
        panel.show(Point(900, 10))
        assertEquals(Rectangle(1920 - 8 - 480, 32 + 8, 480, 880), w.placed.last())
    }
}
