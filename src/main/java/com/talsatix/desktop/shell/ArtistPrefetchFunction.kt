package com.talsatix.desktop.shell

import com.talsatix.app.music.ArtistController

/** Forwards an artist id to the artist controller's prefetch. */
internal class ArtistPrefetchFunction(private val artists: ArtistController) : (String) -> Unit {
    /**
     * Passes the id through unchanged, so the controller fits a (String) -> Unit slot.
     */
    override fun invoke(artistId: String) {
        artists.prefetch(artistId)
    }
}
