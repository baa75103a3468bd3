package com.talsatix.desktop.library

/**
 * Outcome of an OPML export: [Saved] carries how many shows were saved and whether the session
 * was signed out; [NoShows] when the file held none; [Failed] otherwise.
 */
sealed interface OpmlResult {
    /**
     * signedOut defaults to false, so Saved(count) alone reports a save without sign-out.
     */
    data class Saved(val count: Int, val signedOut: Boolean = false) : OpmlResult
    data object NoShows : OpmlResult
    data object Failed : OpmlResult
}
