package com.talsatix.shared.video

/** Why a shown video page went away: the user closed it, or the host failed. */
enum class CloseReason { USER, HOST_FAILED }

/** A playback control for the video page. */
sealed interface VideoControl {
    data object Play : VideoControl

    data object Pause : VideoControl

    /** [percent] is 0..100. */
    data class Volume(val percent: Int) : VideoControl
}

/** The platform's surface that shows a video page (a helper process on desktop). */
interface VideoHost {
    /**
     * Shows [pageUrl]; [onMessage] gets the page's messages and [onClosed] is called once when the
     * page goes away without our own [close]. False when this host can't show it.
     */
    fun show(pageUrl: String, onMessage: (String) -> Unit, onClosed: (CloseReason) -> Unit): Boolean

    /** Closes the shown page; no [show] callback follows. */
    fun close()

    /** Whether a page is there to take [control]s. */
    val controls: Boolean

    fun control(c: VideoControl)
}
