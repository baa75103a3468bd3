package com.talsatix.shared.player

import java.util.concurrent.Executor

/**
 * Records plays in the history: an item counts once each time it becomes current, when its sound
 * first comes out while the listener asked for it. [sink] writes and blocks, so it runs on [lane].
 */
class PlayRecorder(
    private val sink: (PlayableItem, Long) -> Unit,
    private val lane: Executor,
    private val clock: () -> Long,
) {
    private var item: PlayableItem? = null
    private var recorded = false
    private var intent = false

    fun current(item: PlayableItem) {
        if (item.id == this.item?.id) return
        this.item = item
        recorded = false
    }

    fun intent(wanted: Boolean) {
        intent = wanted
    }

    fun playing(on: Boolean) {
        val played = item ?: return
        if (!on || !intent || recorded) return
        recorded = true
        val at = clock()
        lane.execute { sink(played, at) }
    }
}
