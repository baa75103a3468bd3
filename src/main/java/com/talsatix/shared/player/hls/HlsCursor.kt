package com.talsatix.shared.player.hls

/**
 * Walks a media playlist across reloads, handing out each segment once. A live playlist starts
 * [liveEdge] segments from its end; an ended one from its first segment.
 */
class HlsCursor(private val liveEdge: Int = 3) {
    private var next = -1L
    private var targetMs = 6_000L
    private var fresh = true

    /** True once the playlist declared its end. */
    var ended = false
        private set

    /** The segments of [media] not handed out before; [nowMs] is when it was fetched. */
    fun onPlaylist(media: HlsMedia, nowMs: Long): List<HlsSegment> {
        targetMs = media.targetDurationMs
        ended = media.ended
        val segs = media.segments
        if (segs.isEmpty()) { fresh = false; return emptyList() }
        if (next < 0) next = if (media.ended) segs.first().sequence else segs[maxOf(0, segs.size - liveEdge)].sequence
        // Fallen behind the playlist's window: go on from its oldest segment.
        if (next < segs.first().sequence) next = segs.first().sequence
        val out = segs.filter { it.sequence >= next }
        if (out.isNotEmpty()) next = out.last().sequence + 1
        fresh = out.isNotEmpty()
        return out
    }

    /** Reload after one target duration, or half of one when the last reload brought nothing new. */
    fun reloadAfterMs(): Long = if (fresh) targetMs else targetMs / 2
}
