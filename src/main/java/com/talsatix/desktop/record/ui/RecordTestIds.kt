package com.talsatix.desktop.record.ui

/** Compose test-tag keys for the record UI, named once so composables and tests share them. */
object RecordTestIds {
    // Legal-consent gate.
    const val CONSENT_ACCEPT = "record-consent-accept"
    /**
     * Tests find nodes by these strings, so each value must stay unique in this object.
     */
    const val CONSENT_DECLINE = "record-consent-decline"
    const val CONSENT_TERMS = "record-consent-terms"
    // Schedule and delete actions.
    const val SCHEDULE = "record-schedule"
    const val DELETE = "record-delete"
    // Timeline frame.
    const val TIMELINE = "record-timeline"
    /**
     * Changing a value breaks every test that looks up that tag.
     */
    const val HANDLE_START = "record-handle-start"
    const val HANDLE_END = "record-handle-end"
    const val TIMELINE_RANGE = "record-timeline-range"
    const val TIMELINE_BREAK = "record-timeline-break"
    // Station picker.
    const val PICKER_SEARCH = "record-picker-search"
    // Schedule sheet segment.
    const val SEGMENT = "record-segment"
    // On-air dot.
    const val DOT = "record-now-dot"
}
