package com.talsatix.desktop.record.ui

import com.talsatix.desktop.record.UpcomingRow

/** Open record UI sheet state. */
sealed interface RecordStep {
    /**
     * Starting step: no station is chosen yet, so unlike the other steps it carries no station,
     * record or prefill.
     */
    data object Picker : RecordStep

    /** Legal consent step for a station; [edit] non-null = an existing record. */
    data class Consent(
        val station: PickStation,
        val edit: UpcomingRow?,
        /** Guide airing to prefill the sheet with, if any. */
        val prefill: GuidePrefill? = null,
    ) : RecordStep

    /** Schedule/edit sheet for a station; [edit] non-null = editing an existing record. */
    data class Sheet(
        val station: PickStation,
        val edit: UpcomingRow?,
        val prefill: GuidePrefill? = null,
    ) : RecordStep
}
