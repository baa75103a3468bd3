/*
 * Gives the tray the item playback currently holds, or null when playback returns none.
 */
package com.talsatix.desktop

import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.player.PlayableItem

class TrayOpenNowItem(private val playback: DesktopPlayback) : () -> PlayableItem? {
    override fun invoke(): PlayableItem? = playback.nowItem()
}
