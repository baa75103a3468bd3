/*
 * Models the four outcomes of a start request; only Started and Failed carry an id.
 */
package com.talsatix.desktop.record

sealed interface StartResult {
    data class Started(val id: String) : StartResult

    data object Duplicate : StartResult

    data object Busy : StartResult

    data class Failed(val id: String, val reason: RecReason) : StartResult
}
