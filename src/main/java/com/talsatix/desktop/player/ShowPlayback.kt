package com.talsatix.desktop.player

import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.shared.player.PlayableItem
import java.util.concurrent.Executor

/**
 * What a show's preferences change in playback: its episodes start after the intro they skip,
 * and play at the show's own speed, else at the listener's [baseSpeed]. [apply] sets a speed on
 * the player; it runs on [main] for the item that is still [current].
 */
class ShowPlayback(
    private val prefs: ShowPrefsStore,
    private val lane: Executor,
    private val main: Executor,
    private val current: () -> PlayableItem?,
    private val baseSpeed: () -> Float,
    private val apply: (Float) -> Unit,
) {
    /** Where [item] starts, given its saved start [ms]; blocks, so it runs on the store lane. */
    fun introStart(item: PlayableItem, ms: Long, storedDurationMs: Long?): Long? {
        val show = item.ref?.parentId ?: return ms
        val intro = prefs.readNow(show).introSkipSeconds * 1_000L
        val duration = storedDurationMs ?: item.durationMs
        if (ms >= intro || duration != null && intro >= duration) return ms
        return intro
    }

    fun itemChanged(item: PlayableItem) {
        if (item.kind.isLive()) return
        val show = item.ref?.parentId
        lane.execute {
            val speed = show?.let { runCatching { prefs.readNow(it).speed }.getOrNull() }
            main.execute { if (current()?.id == item.id) apply(speed ?: baseSpeed()) }
        }
    }
}
