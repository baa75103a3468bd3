package com.talsatix.shared.player

/** The player as the UI, the media keys and the tray drive it. */
interface PlaybackPort {
    /** What plays now; null when nothing is loaded. */
    val now: NowState?
    val queueCurrent: Int
    val queueCount: Int

    /** The queue's items, in order; [queueCurrent] indexes it. */
    val queueItems: List<PlayableItem>

    fun nowItem(): PlayableItem?
    fun positionMs(): Long
    fun play(items: List<PlayableItem>, start: Int)
    fun playNow(item: PlayableItem)
    fun playAt(index: Int)
    fun playPrevious()
    fun toggle()
    fun stop()
    fun seekTo(positionMs: Long, by: SeekBy)
    fun setSpeed(speed: Float)
    fun skip(dir: SkipDir)
}
