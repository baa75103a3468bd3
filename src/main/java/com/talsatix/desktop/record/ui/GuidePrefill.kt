package com.talsatix.desktop.record.ui

/** A guide programme used to prefill the wizard, with its edges in milliseconds. */
data class GuidePrefill(val showId: String, val name: String, val startMs: Long, val endMs: Long)
