package com.talsatix.desktop.tray.awt

import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.TrayEntry
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.colorTrayIcon
import com.talsatix.desktop.tray.mark
import com.talsatix.desktop.tray.trayEntries
import com.talsatix.desktop.tray.trayTooltip
import com.talsatix.desktop.tray.menu.DrawnMenuSink
import com.talsatix.ui.strings.OcStr
import java.awt.EventQueue
import java.awt.Menu
import java.awt.MenuItem
import java.awt.MouseInfo
import java.awt.Point
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean

/** SystemTray backend: an AWT [TrayIcon] with a tooltip (the now-playing
 *  line) and an [anchor] recorded from the pointer on click.
 *
 *  The menu is either an AWT [PopupMenu] built from the [AwtItem] spec, or,
 *  when a [DrawnMenuSink] is given, the raw [TrayEntry] tree pushed to that
 *  sink. Updates are applied in one `invokeLater`, and unchanged tooltips,
 *  specs and entry trees are skipped.
 */
class AwtTray(
    private val text: (OcStr, List<Any>) -> String,
    private val commands: (TrayCommand) -> Unit,
    private val picked: (String) -> Unit,
    /** Windows: full-color icon (`colorTrayIcon`, falling back to [mark]),
     *  no image auto-size, and click handling via a mouse listener. */
    private val windows: Boolean,
    /** Passed to [mark] for the icon's ink. */
    dark: Boolean,
    /** When set, no AWT [PopupMenu] is attached; the entry tree is pushed to
     *  this sink and it is opened at the pointer on click. */
    private val drawnMenu: DrawnMenuSink?,
    private val log: (String) -> Unit,
) : Tray {

    /**
     * Set once in init and cleared only by close() on the EDT, where update() also reads it.
     */
    private var icon: TrayIcon? = null
    // Last rendered state — only read and written on the EDT.
    private var lastSpec: List<AwtItem>? = null
    private var lastTip: String? = null
    private var lastEntries: List<TrayEntry>? = null

    /**
     * Written from the mouse listener on the EDT but readable from any thread through anchor.
     */
    @Volatile private var lastAnchor: Pair<Int, Int>? = null
    override val anchor: Pair<Int, Int>? get() = lastAnchor

    // Teardown idempotency: the first close() wins the compareAndSet; every
    // later call is a no-op.
    private val added = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    /**
     * False until the icon has been added, and false again from the moment close() starts.
     */
    override val live: Boolean get() = added.get() && !closed.get()

    init {
        // Reported widths below 16, including zero, are raised to 16 before drawing the mark.
        val size = SystemTray.getSystemTray().trayIconSize.width.coerceAtLeast(16)
        val image = (if (windows) colorTrayIcon() else null) ?: mark(sizePx = size, dark = dark)
        val ti = when {
            // Drawn mode: no PopupMenu is attached to the icon.
            drawnMenu != null -> TrayIcon(image, "TalsaTix")
            else -> TrayIcon(image, "TalsaTix", PopupMenu())
        }
        // On Windows the image is shown at its own size instead of being scaled by AWT.
        ti.isImageAutoSize = !windows
        if (windows) {
            ti.addMouseListener(object : MouseAdapter() {
                // Left click: a double click toggles the window; a single click
                // opens the drawn menu at the pointer, or toggles the window
                // when there is none.
                override fun mouseClicked(e: MouseEvent) {
                    // Clicks that arrive after close() do nothing, even before the EDT removal has
                    // run.
                    if (e.button != MouseEvent.BUTTON1 || closed.get()) return
                    val p = pointer(e)
                    // Recorded before the command is sent, so a window toggle can read the fresh
                    // anchor.
                    lastAnchor = p.x to p.y
                    // AWT reports a double click as one click with count 1, then one with count 2,
                    // so the drawn menu may open just before the toggle.
                    if (e.clickCount >= 2) {
                        commands(TrayCommand.TOGGLE_WINDOW)
                    } else if (drawnMenu != null) {
                        drawnMenu.open(p)
                    } else {
                        commands(TrayCommand.TOGGLE_WINDOW)
                    }
                }

                // Right click (popup trigger) opens the drawn menu.
                override fun mouseReleased(e: MouseEvent) {
                    // BUTTON3 counts too, so a right click opens the menu even when isPopupTrigger
                    // is false on release. No anchor is recorded here.
                    if (drawnMenu != null && !closed.get() &&
                        (e.isPopupTrigger || e.button == MouseEvent.BUTTON3)
                    ) {
                        drawnMenu.open(pointer(e))
                    }
                }
            })
        }
        // If this throws, added stays false and the constructor fails.
        SystemTray.getSystemTray().add(ti)
        icon = ti
        // Mark the tray live only once the icon is really in the tray.
        added.set(true)
    }

    override fun update(s: OsMediaState, windowShown: Boolean, quick: TrayQuick) {
        // Entries and spec are built on the caller's thread; only AWT state is touched on the EDT.
        if (closed.get()) return
        val entries = trayEntries(s, windowShown, quick)
        // Drawn mode needs no AWT spec.
        val spec = if (drawnMenu == null) awtMenuSpec(entries, text) else null
        // Tooltip = formatted now-playing while available, else the app name.
        val tip = trayTooltip(s) ?: "TalsaTix"
        EventQueue.invokeLater {
            val ti = icon ?: return@invokeLater
            // close() may have run between scheduling and running this block.
            if (closed.get()) return@invokeLater
            if (tip != lastTip) { ti.toolTip = tip; lastTip = tip }
            if (drawnMenu != null) {
                // Push only a changed tree.
                if (entries != lastEntries) {
                    drawnMenu.entries(entries)
                    lastEntries = entries
                }
            } else if (spec != null && spec != lastSpec) {
                // The whole popup is replaced; there is no partial update.
                ti.popupMenu = build(spec); lastSpec = spec
            }
        }
    }

    // Screen coordinates from the pointer; the event's own x/y is the fallback
    // when no pointer info is available.
    private fun pointer(e: MouseEvent): Point =
        MouseInfo.getPointerInfo()?.location ?: Point(e.x, e.y)

    private fun build(spec: List<AwtItem>): PopupMenu = PopupMenu().also { fill(it, spec) }

    private fun fill(menu: Menu, spec: List<AwtItem>) {
        for (item in spec) when (item) {
            AwtItem.Separator -> menu.addSeparator()
            is AwtItem.Sub -> {
                val sub = Menu(item.label).apply {
                    isEnabled = item.enabled
                    fill(this, item.children)
                }
                menu.add(sub)
            }
            is AwtItem.Action -> {
                val mi = MenuItem(item.label).apply { isEnabled = item.enabled }
                mi.addActionListener {
                    // pick?.let returns Unit when pick is set, so command runs only when pick is
                    // null.
                    item.pick?.let(picked) ?: item.command?.let(commands)
                }
                menu.add(mi)
            }
        }
    }

    // Removes the icon from the system tray on the EDT; failures are logged.
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        EventQueue.invokeLater {
            // Any Throwable is caught so icon is still cleared below.
            try { icon?.let { SystemTray.getSystemTray().remove(it) } }
            catch (e: Throwable) { log("tray awt close ${e.javaClass.simpleName}") }
            // Blocks from update() that run after this return early.
            icon = null
        }
    }
}
