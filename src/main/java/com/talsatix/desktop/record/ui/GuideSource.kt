package com.talsatix.desktop.record.ui

/**
 * Loads the guide facts for a station and hands them to `done`.
 */
fun interface GuideSource {
  /**
   * The facts arrive through done, not as a return value.
   */
  fun load(station: PickStation, done: (StationFacts) -> Unit)
}
