/*
 * Adapts the shared skip controller to the skip-settings interface, forwarding every call
 * unchanged.
 */
package com.talsatix.desktop.shell

import com.talsatix.app.playback.SkipController
import com.talsatix.app.player.SkipSettings
import com.talsatix.shared.player.SkipLengths

/** Skip-length settings, a thin adapter over the shared [SkipController]. */
class DesktopSkipSettings(private val skip: SkipController) : SkipSettings {
    /**
     * A getter, so each read returns the controller's current value.
     */
    override val lengths: SkipLengths get() = skip.ui
    override fun load() = skip.load()
    override fun setBack(seconds: Int) = skip.setBack(seconds)
    override fun setForward(seconds: Int) = skip.setForward(seconds)
}
