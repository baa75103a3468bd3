package com.talsatix.desktop.download

import com.talsatix.desktop.transcribe.PowerSource
import com.talsatix.shared.sources.RefreshBudget

/** Minimum auto-refresh period. */
const val FEED_REFRESH_MIN_MS = 60_000L

/**
 * The local feed refresh run before each followed-source read: skipped while the machine is on
 * battery, else [refresh] within the desktop budget. [status] keeps the last cycle for the
 * settings row; [delayMs] times the next poll by the earliest due feed.
 */
class FeedRefreshJob(
    private val refresh: (RefreshBudget) -> Unit,
    private val earliestDue: () -> Long?,
    private val feedCount: () -> Int,
    private val power: PowerSource,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    val status = FeedRefreshStatus()

    internal fun run(): FeedRun {
        // Unknown power (null) counts as mains.
        if (power.onAc() == false) {
            status.pausedOnBattery = true
            return FeedRun.BATTERY
        }
        refresh(RefreshBudget.desktop(nowMs()))
        status.pausedOnBattery = false
        status.feeds = feedCount()
        status.lastRefreshMs = nowMs()
        return FeedRun.RAN
    }

    /** Until the earliest feed is due, at least [FEED_REFRESH_MIN_MS], at most the poll's own wait. */
    fun delayMs(failures: Int): Long {
        val most = maxOf(pollDelayMs(failures), FEED_REFRESH_MIN_MS)
        val due = earliestDue() ?: return most
        return (due - nowMs()).coerceIn(FEED_REFRESH_MIN_MS, most)
    }
}
