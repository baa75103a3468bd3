/*
 * Carries one window's segments, the seconds consumed and the language id used.
 */
package com.talsatix.desktop.transcribe.engine

class WindowResult(val segments: List<Segment>, val consumedS: Double, val language: Long)
