package com.talsatix.app.rating

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Song ratings as the player shows them: the rating of a song, rating it, and signing in to rate. */
class SongRatingUi(private val controller: SongRatingController, val signIn: () -> Unit) {
    fun ratingOf(song: String): Int? = controller.ratings[song]

    /** Rates [song] for the account signed in; without one, asks to sign in instead. */
    fun rate(song: String, value: Int) = if (controller.signedIn() == null) signIn() else controller.rate(song, value)
}

/** The song ratings; null where rating is not offered. */
val LocalSongRating: ProvidableCompositionLocal<SongRatingUi?> = staticCompositionLocalOf { null }
