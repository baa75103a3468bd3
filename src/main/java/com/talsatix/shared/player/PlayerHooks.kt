package com.talsatix.shared.player

/**
 * What the [PlayerCore] asks of its host: stored positions, saves, recovery of failed streams,
 * the sleep timer and the logs. Every call comes on the core's thread.
 */
interface PlayerHooks {
    /** The position to start [item] from, or null for its start; [done] may come later, on the core's thread. */
    fun resumeAt(item: PlayableItem, done: (Long?) -> Unit)

    /** A moment when the position of [item] is worth keeping; [naturalEnd] when it played to its end. */
    fun positionEdge(edge: PositionEdge, item: PlayableItem?, positionMs: Long, durationMs: Long?, naturalEnd: Boolean)

    /** Audio started ([on]) or stopped coming out. */
    fun isPlaying(on: Boolean)
    fun playlistChanged(items: List<PlayableItem>)
    fun itemChanged(item: PlayableItem)

    /** An episode's stream failed at [positionMs]; [giveUp] tells the listener it can't be played. */
    fun onDemandFailed(item: PlayableItem, failure: StreamFailure, positionMs: Long, giveUp: () -> Unit)

    /** A live stream failed; the core reconnects, this is try number [attempt]. */
    fun liveFailed(item: PlayableItem, failure: StreamFailure, attempt: Int)
    fun itemEnded(item: PlayableItem)
    fun speedChanged(speed: Float)

    /** Whether live titles are cleaned by the title rules and looked up for song art. */
    fun titleRulesOn(): Boolean
    fun songArtChanged()
    fun log(line: String)
}
