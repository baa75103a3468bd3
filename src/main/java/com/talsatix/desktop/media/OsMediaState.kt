package com.talsatix.desktop.media

/**
 * The neutral state the OS-media sink consumes — the player model projected to what an OS
 * now-playing transport shows. Times are in ms; `atNs` is the capture stamp in ns.
 * `volume` defaults to 1.0.
 */
data class OsMediaState(
    val status: OsPlayback,
    val trackKey: String?,      // the media id of the current track
    val title: String?,
    val artist: String?,
    val artUrl: String?,        // an https cover URL, or null
    val lengthMs: Long?,        // null when live or unknown
    val positionMs: Long,
    val rate: Double,           // the speed multiplier (1.0 when live)
    val live: Boolean,
    val canNext: Boolean,
    val canPrevious: Boolean,
    val atNs: Long,             // capture stamp, ns
    val volume: Double = 1.0,
) {
    /**
     * STOPPED carries atNs 0; osMediaState copies it with the real capture stamp. canNext and
     * canPrevious stay false, so the OS is offered neither next nor previous.
     */
    companion object {
        /** Nothing playing: a `Stopped` state that advertises no capability. */
        val STOPPED = OsMediaState(
            status = OsPlayback.STOPPED, trackKey = null, title = null, artist = null, artUrl = null,
            lengthMs = null, positionMs = 0, rate = 1.0, live = false,
            canNext = false, canPrevious = false, atNs = 0,
        )
    }
}
