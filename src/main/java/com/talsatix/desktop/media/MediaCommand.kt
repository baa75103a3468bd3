package com.talsatix.desktop.media

import com.talsatix.shared.player.SkipDir

/** Inbound OS-media-key command. */
sealed interface MediaCommand {
    // Transport.
    data object PlayPause : MediaCommand
    data object Play : MediaCommand
    data object Pause : MediaCommand
    data object Stop : MediaCommand
    data object Next : MediaCommand
    data object Previous : MediaCommand

    // us = relative offset in µs (signed).
    data class SeekBy(val us: Long) : MediaCommand
    // us = absolute position in µs within the track identified by trackKey.
    data class SetPosition(val trackKey: String, val us: Long) : MediaCommand
    /**
     * Data classes compare by value, so two SetRate(1.0) commands are equal.
     */
    data class SetRate(val rate: Double) : MediaCommand
    data class SetVolume(val volume: Double) : MediaCommand

    // Skip in the given direction.
    data class Skip(val dir: SkipDir) : MediaCommand
    // Speed stepping: true = up, false = down.
    data class SpeedStep(val up: Boolean) : MediaCommand
}
