package com.talsatix.desktop

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Re-syncs whenever the component is shown or hidden. */
internal class VisibilityListener(
    private val sync: () -> Unit,
) : ComponentAdapter() {
    /**
     * Both events call the same sync, so sync must read the current visibility itself.
     */
    override fun componentShown(e: ComponentEvent) = sync()

    override fun componentHidden(e: ComponentEvent) = sync()
}
