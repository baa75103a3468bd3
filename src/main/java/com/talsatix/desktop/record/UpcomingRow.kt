package com.talsatix.desktop.record

/** A schedule paired with its next occurrence. */
public data class UpcomingRow(public val schedule: ScheduleRow, public val next: Occurrence)
