package com.talsatix.desktop.tray

import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.tray.sni.SniItem
import com.talsatix.desktop.tray.sni.SniTray
import com.talsatix.ui.strings.OcStr

/** The Linux Tray over a [SniTray]: renders the shared [trayEntries] structure
 * into StatusNotifierItem items. */
internal class SniTrayAdapter(
    private val sni: SniTray,
    private val text: (OcStr, List<Any>) -> String,
) : Tray {
    /**
     * Read from the SNI host on every access, so it can change between updates.
     */
    override val live: Boolean get() = sni.hostLive
    override val anchor: Pair<Int, Int>? get() = sni.lastAnchor

    /** Fixed text wins; otherwise the label is localized with its args, or empty. */
    private fun item(it: TrayEntry): SniItem =
        SniItem(it.id, it.text ?: it.label?.let { a -> text(a, it.args) } ?: "", it.enabled, it.divider, it.command, it.children.map { c -> item(c) }, it.pick)

    override fun update(s: OsMediaState, windowShown: Boolean, quick: TrayQuick) {
        // Builds every entry and the tooltip afresh from the given state on each call, rather than
        // patching earlier ones.
        sni.update(trayEntries(s, windowShown, quick).map { item(it) }, trayTooltip(s))
    }

    override fun close() = sni.close()
}
