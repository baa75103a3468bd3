package com.talsatix.desktop.audio.ffmpeg

/**
 * Settles on a stream profile once the same profile has been reported on [needed] consecutive
 * frames; frames after that are ignored. A pure type, so it can be tested without FFmpeg.
 */
class ProfileSettler(private val needed: Int = NEEDED) {
    var settled: Int? = null
        private set
    private var last: Int? = null
    private var run = 0

    fun onFrame(profile: Int) {
        // A settled profile never changes.
        if (settled != null) return
        // A changed profile restarts the count at 1; e.g. 49 frames of A and then one of B leaves
        // B needing 49 more.
        run = if (profile != last) { last = profile; 1 } else run + 1
        if (run >= needed) settled = profile
    }

    companion object {
        /** Consecutive frames needed before a profile settles. */
        const val NEEDED = 50
    }
}
