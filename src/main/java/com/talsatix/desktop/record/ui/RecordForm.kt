package com.talsatix.desktop.record.ui

import java.time.LocalDate

/** What the wizard has gathered so far. */
data class RecordForm(
  val date: LocalDate,
  val range: Range,
  val repeat: RepeatChoice = RepeatChoice.ONCE,
  val days: Int = 0,
  val pad: Boolean = true,
  val name: String = "",
  // Whether the name has been edited by the user.
  val nameEdited: Boolean = false,
  // The show the form was filled from, if any.
  val showId: String? = null,
)
