package com.talsatix.desktop

import com.talsatix.desktop.player.LocalProgress
import java.util.concurrent.atomic.AtomicReference

/**
 * Forwards to the `recordingProgress` store once it is set; until then reports no progress
 * and drops saves.
 */
class DeferredLocalProgress internal constructor(private val recordingProgress: AtomicReference<LocalProgress?>) : LocalProgress {
    /**
     * Returns 0 until the store is set, so playback starts from the beginning.
     */
    override fun played(recordingId: String): Long = recordingProgress.get()?.played(recordingId) ?: 0L

    /**
     * Saves made before the store is set are dropped, not queued.
     */
    override fun save(recordingId: String, ms: Long) {
        recordingProgress.get()?.save(recordingId, ms)
    }
}
