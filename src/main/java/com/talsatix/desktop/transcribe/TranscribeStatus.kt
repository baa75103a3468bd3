/*
 * Two states, running with a percentage or waiting, so an exhaustive when needs no else branch.
 */
package com.talsatix.desktop.transcribe

/**
 * What transcription is doing.
 */
sealed interface TranscribeStatus {
    data class Running(val percent: Int) : TranscribeStatus

    data object Waiting : TranscribeStatus
}
