package com.talsatix.desktop.record

import androidx.compose.runtime.internal.StabilityInferred

// Notices that never notify.
@StabilityInferred(parameters = 1)
internal object NoNotices : RecordingNotices {
    /**
     * Every callback is empty, so the count and asleep flag are ignored too.
     */
    override fun started(row: RecordingRow) {}
    override fun ready(row: RecordingRow) {}
    override fun failed(row: RecordingRow) {}
    override fun missed(count: Int, asleep: Boolean) {}
}
