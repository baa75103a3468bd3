package com.talsatix.desktop.download

import com.talsatix.shared.player.PlayableItem

/** Items and show names to announce. */
data class Announcement(val items: List<PlayableItem>, val shows: List<String>)
