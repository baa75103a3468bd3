package com.talsatix.app.player

import com.talsatix.shared.player.PlayableItem

/** The player's record action: whether it is offered for an item, and opening it. */
interface RecordSlot {
    /** Whether guide shows offer recording too. */
    val offersShows: Boolean

    fun offered(item: PlayableItem?): Boolean

    fun open(item: PlayableItem)

    fun openShow(target: GuideRecordTarget)
}
