package com.talsatix.shared.player

/** What the player shows now. [restored] is true while it holds a restored item that has not played yet. */
data class NowState(
    val mediaId: String?,
    val kind: PlayableKind,
    val title: String,
    val subtitle: String? = null,
    val artwork: String? = null,
    val songArtwork: String? = null,
    val playing: Boolean = false,
    val durationMs: Long? = null,
    val speed: Float = 1f,
    val speedAllowed: Boolean = false,
    val restored: Boolean = false,
)
