package com.talsatix.shared.video

/** The session's timer: runs `run` once after [ms] on the UI thread; the result cancels it. */
interface VideoClock {
    fun after(ms: Long, run: () -> Unit): () -> Unit
}
