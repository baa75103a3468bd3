package com.talsatix.desktop.video

import com.talsatix.shared.video.VideoClock

import javax.swing.Timer

/** `VideoClock` backed by a one-shot `javax.swing.Timer`; the returned function cancels it. */
object SwingVideoClock : VideoClock {
    /**
     * Runs `run` once after the clamped delay. For example, 5_000_000_000 ms becomes
     * `Int.MAX_VALUE` and -5 becomes 0.
     */
    override fun after(ms: Long, run: () -> Unit): () -> Unit {
        // Clamp to the Timer's `Int` delay so a huge or negative delay can't wrap.
        val t = Timer(ms.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()) { run() }
        // Without this the timer would keep firing every delay.
        t.isRepeats = false
        t.start()
        // Stopping after the timer has fired has no effect.
        return { t.stop() }
    }
}
