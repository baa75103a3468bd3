package com.talsatix.desktop.video

/** A rectangle in window pixels where the embedded video sits. */
data class EmbedRect(val x: Int, val y: Int, val w: Int, val h: Int)
