/*
 * Each callback here has an empty body, so every call is silently discarded.
 */
package com.talsatix.desktop.record


// Notices that never notify.
internal object NoNotices : RecordingNotices {
    override fun started(row: RecordingRow) {}
    override fun ready(row: RecordingRow) {}
    override fun failed(row: RecordingRow) {}
    override fun missed(count: Int, asleep: Boolean) {}
}
