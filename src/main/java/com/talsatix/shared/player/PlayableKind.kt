package com.talsatix.shared.player

/** What a player item is. Radio is live: no length, no seeking. */
enum class PlayableKind {
    RADIO,
    PODCAST_EPISODE;

    fun isLive(): Boolean = this == RADIO
}

/** The player id of the [kind] item with [key], e.g. `radio:dev`. */
fun playableId(kind: PlayableKind, key: String): String = kind.name.lowercase() + ":" + key
