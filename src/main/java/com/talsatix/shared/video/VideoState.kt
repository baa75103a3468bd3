package com.talsatix.shared.video

/** Whether a video is open, and which. */
sealed interface VideoState {
    data object Closed : VideoState

    data class Open(val id: String) : VideoState
}
