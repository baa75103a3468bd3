/*
 * A sealed set of outcomes: only Ok carries an id, and the other five are data objects without
 * fields.
 */
package com.talsatix.desktop.record

sealed interface ScheduleResult {
    data class Ok(val id: String) : ScheduleResult
    data object NeedsConsent : ScheduleResult
    data object TooLong : ScheduleResult
    data object Overlap : ScheduleResult
    data object OptedOut : ScheduleResult
    data object Invalid : ScheduleResult
}
