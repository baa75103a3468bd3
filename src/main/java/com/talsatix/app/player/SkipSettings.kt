package com.talsatix.app.player

import com.talsatix.shared.player.SkipLengths

/** The skip lengths as the settings show and change them. */
interface SkipSettings {
    val lengths: SkipLengths
    fun load()
    fun setBack(seconds: Int)
    fun setForward(seconds: Int)
}
