/*
 * Events carry their session so PlayerCore.onEvent can drop those of replaced sessions before
 * acting on the subtype.
 */
package com.talsatix.shared.player

/** What the audio engine reports, each for the open [session] it belongs to. */
sealed class EngineEvent {
    abstract val session: Long

    /**
     * A null durationMs keeps the item's known length.
     */
    data class Opened(override val session: Long, val durationMs: Long?, val seekable: Boolean) : EngineEvent()

    data class Playing(override val session: Long) : EngineEvent()

    data class Buffering(override val session: Long) : EngineEvent()

    /**
     * A non-null raw is used instead of joining artist and title.
     */
    data class Title(
        override val session: Long,
        val artist: String?,
        val title: String?,
        val raw: String?,
        val source: TitleSource,
    ) : EngineEvent()

    data class Seeked(override val session: Long, val positionMs: Long) : EngineEvent()

    data class Failed(override val session: Long, val facts: StreamErrorFacts) : EngineEvent()

    /**
     * On a live item, declaredEnd false counts as a network failure and triggers a reconnect.
     */
    data class Ended(override val session: Long, val declaredEnd: Boolean) : EngineEvent()
}
