/*
 * Holds one piece of text with its start and end values; all three fields are read-only once
 * constructed.
 */
package com.talsatix.desktop.transcribe.engine

class Segment(
  val startS: Double,
  val endS: Double,
  val text: String,
)
