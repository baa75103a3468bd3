package com.talsatix.desktop.transcribe.engine

/** A speech region, start and end in seconds. */
class SpeechRegion(val startS: Double, val endS: Double)
