package com.talsatix.desktop.record.ui

import com.talsatix.desktop.record.RecordRefusal
import com.talsatix.shared.station.StationGuide

/** Library-side facts about the open station: its [guide], whether it opted out of
 *  recording ([optOut]), a [refusal] if any, and whether these facts are [loaded]. */
data class StationFacts(
    val guide: StationGuide,
    val optOut: Boolean,
    val refusal: RecordRefusal?,
    val loaded: Boolean,
) {
    companion object {
        /**
         * Placeholder until loading ends. Its optOut false and null refusal mean nothing while
         * loaded is false.
         */
        val LOADING = StationFacts(StationGuide.EMPTY, optOut = false, refusal = null, loaded = false)
    }
}
