package com.talsatix.desktop.download

/** How an auto-refresh tick ended. */
internal enum class FeedRun {
    RAN,
    /**
     * Tick skipped because the host was on battery.
     */
    BATTERY,
}
