package com.talsatix.app.library

import com.talsatix.shared.player.PlayableItem

/** Latest's playable episodes newest first, and the ids already taken by auto up-next. */
data class LatestCache(val items: List<PlayableItem>, val pinned: Set<String>)
