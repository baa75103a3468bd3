package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SeekBy

/** Where a jump left from, offered as "jump back" for a while. */
data class JumpOffer(val mediaId: String, val backToMs: Long)

/**
 * Seeks that jump (to a chapter, a time in the notes) and the way back: after a jump the place
 * left is offered for [offerMs]; jumps in quick succession keep the first place left.
 */
class JumpBack(
    private val nowMonotonicMs: () -> Long,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val log: (String) -> Unit,
    private val offerMs: Long = 8_000L,
) {
    var offer: JumpOffer? by mutableStateOf(null)
        private set
    private var lastJumpAt = Long.MIN_VALUE / 2
    private var cancel: (() -> Unit)? = null

    /** Seeks [port] on [mediaId] from [from] to [to] and offers the way back. */
    fun jump(port: PlaybackPort, mediaId: String?, from: Long, to: Long, cause: JumpCause) {
        port.seekTo(to, SeekBy.BUTTON)
        if (mediaId == null) return
        val now = nowMonotonicMs()
        val kept = offer?.takeIf { it.mediaId == mediaId && now - lastJumpAt < offerMs }
        lastJumpAt = now
        offer = kept ?: JumpOffer(mediaId, from)
        cancel?.invoke()
        cancel = schedule(offerMs, Runnable { offer = null })
        log("jump cause=$cause coalesced=${kept != null}")
    }

    /** Takes the way back on [port] when it is still offered for what plays. */
    fun back(port: PlaybackPort) {
        val o = offer ?: return
        if (port.now?.mediaId == o.mediaId) port.seekTo(o.backToMs, SeekBy.BUTTON)
        offer = null
        cancel?.invoke()
    }
}
