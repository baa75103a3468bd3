package com.talsatix.desktop.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Liveness ledger for the auto-refresh loop: it records the most recent
 * auto-refresh cycle — when it ran, how many subscribed feeds it polled, and
 * whether it was skipped on battery. `lastRefreshMs == null` ⇒ no auto cycle
 * has completed yet. Kept in memory only.
 */
class FeedRefreshStatus {
    /** Epoch-millis of the most recent auto-refresh cycle, or null if none yet. */
    var lastRefreshMs: Long? by mutableStateOf(null)

    /** Subscribed feeds the last cycle polled. */
    var feeds: Int by mutableStateOf(0)

    /** True when the last tick was skipped because the host is on battery. */
    var pausedOnBattery: Boolean by mutableStateOf(false)
}
