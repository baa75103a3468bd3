package com.talsatix.desktop.transcribe.engine

/**
 * A closeable source of mono 16 kHz float samples; close() releases its resources.
 */
interface PcmSource : AutoCloseable {
  /** Up to `max` mono 16 kHz samples; an empty array = end of file. */
  fun read(max: Int): FloatArray

  /** Skip up to `samples` mono 16 kHz samples; returns how many were skipped (< requested
   *  only at end of file). Safe to interleave with read(). */
  fun skip(samples: Long): Long

  /** Duration in seconds, or null if the container doesn't report it. */
  val durationS: Double?
}
