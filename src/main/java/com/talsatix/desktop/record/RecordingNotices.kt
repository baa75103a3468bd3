package com.talsatix.desktop.record

/**
 * Hook for surfacing recorder events to the user.
 */
interface RecordingNotices {
    /** A recording started. */
    fun started(row: RecordingRow)

    /** A recording failed. */
    fun failed(row: RecordingRow)

    /** A recording became READY. */
    fun ready(row: RecordingRow)

    /** [count] recordings were missed; [asleep] tells whether the machine was asleep. */
    fun missed(
        count: Int,
        asleep: Boolean,
    )
}
