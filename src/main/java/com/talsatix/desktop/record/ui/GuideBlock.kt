package com.talsatix.desktop.record.ui

/** A programme slot in the guide, with its edges in minutes. */
data class GuideBlock(val showId: String, val name: String, val startMin: Int, val endMin: Int)
