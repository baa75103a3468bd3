package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** How the open video is presented: [full] over the whole window, or [inline] in the wide frame. */
object VideoPresentation {
    var full by mutableStateOf(false)

    /** True while the wide frame shows, which holds the video inline. */
    var inline by mutableStateOf(false)
        private set

    @JvmName("applyFull")
    fun setFull(on: Boolean) {
        full = on
    }

    fun setWide(wide: Boolean) {
        inline = wide
    }

    fun reset() {
        full = false
        inline = false
    }
}
