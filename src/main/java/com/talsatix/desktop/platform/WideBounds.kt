package com.talsatix.desktop.platform

/** The wide view's own bounds. */
data class WideBounds(val x: Int? = null, val y: Int? = null, val w: Int? = null, val h: Int? = null, val maximised: Boolean = false)
