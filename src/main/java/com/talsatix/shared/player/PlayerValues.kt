package com.talsatix.shared.player

/** Where a seek came from. */
enum class SeekBy { SLIDER, BUTTON }

/** The direction of a skip by the skip lengths. */
enum class SkipDir { BACK, FORWARD }

/** The playback speeds offered, slowest first. */
val SPEED_STEPS: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f)

/** Where an item joins the queue. */
enum class QueueWhere { NEXT, LAST }

/** The outcome of adding to the queue. */
enum class EnqueueResult { OK, FULL }

/** The list an offer of items went to. */
enum class QueueTarget { PLAYLIST }

/** Why the player jumped within an item. */
enum class JumpCause { CHAPTER_NEXT, CHAPTER_PREVIOUS }

/**
 * The outcome of re-resolving an item's media address: a new address ([FRESH]), the same one
 * ([SAME]), the media is no more ([GONE]), no answer that reads ([FAILED]), or nothing asked
 * ([SKIPPED]).
 */
enum class RefreshResult { FRESH, SAME, GONE, FAILED, SKIPPED }

/** How a stream failed, as the player tells it. */
enum class StreamFailure { CLEARTEXT_REFUSED, UNSUPPORTED, HTTP, NETWORK }

/** Where a live title came from. */
enum class TitleSource { ICY, ID3, VORBIS }

/** The player's messages, in the user's language. */
data class PlayerTexts(
    val reconnecting: String,
    val streamUnreachable: String,
    val episodeUnplayable: String,
    val chapterUnplayable: String,
)

/** The advanced sound switches: even volume, clear voice, mono. */
data class AdvancedSound(val even: Boolean, val clear: Boolean, val mono: Boolean) {
    companion object {
        val OFF = AdvancedSound(even = false, clear = false, mono = false)
    }
}

/** What the decoder learnt about an opened stream. */
data class StreamFacts(val codec: String, val profile: String?, val bitrate: Int?, val firstByteMs: Long?)

/** What is known about a stream failure; the player classifies it. */
data class StreamErrorFacts(
    val droppedMidStream: Boolean,
    val httpStatus: Int?,
    val mediaResolutionFailed: Boolean,
    val decoderFailed: Boolean,
    val timedOut: Boolean,
    val transportFailed: Boolean,
)
