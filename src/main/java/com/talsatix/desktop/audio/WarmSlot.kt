package com.talsatix.desktop.audio

import com.talsatix.desktop.audio.http.ByteSource

/**
 * Holds at most one parked, already-opened source so that a later open of the same (href, live)
 * pair can reuse it instead of connecting again. A held entry is released when it is replaced,
 * when another stream is opened, when its hooks report a failure, or when its time cap runs out
 * (30 s for live streams, 240 s otherwise). Time and timers are injected.
 */
class WarmSlot(
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
    /** Timer: runs the callback after the given milliseconds and returns a canceller. */
    private val after: (Long, () -> Unit) -> () -> Unit
) {
    /** One parked source plus the canceller of its time cap. */
    class Entry(
        val href: String,
        val live: Boolean,
        val source: ByteSource,
        val hooks: WarmHooks,
        val startedAt: Long,
        /** Bytes buffered so far; reported in the release log line. */
        val buffered: () -> Int = { 0 }
    ) { internal var cancelCap: () -> Unit = {} }

    private var entry: Entry? = null
    val held: Entry? get() = entry

    /** A previous hold is closed (its cap cancelled) before the new one is tracked. */
    fun put(e: Entry) {
        release("REPLACED")
        entry = e
        e.cancelCap = after(if (e.live) 30_000L
                            else 240_000L) {
            // The slot may have been replaced or taken before the timer runs, so the cap closes
            // only the entry it was armed for.
            if (entry === e) release("CAP")
        }
    }

    /** The hold for this open when (href, live) matches and no hook failed; otherwise close it and
     *  return null. The cap timer is cancelled before the entry is handed out. */
    fun take(href: String, live: Boolean): Entry? {
        val e = entry ?: return null
        if (e.href == href && e.live == live && !e.hooks.failed) {
            // The slot is cleared before the cap is cancelled, so a cap firing meanwhile finds
            // another entry and leaves this source open.
            entry = null; e.cancelCap()
            return e
        }
        // A same (href, live) entry whose hooks failed is logged as FAILED; any other mismatch is
        // logged as OTHER_OPEN.
        release(if (e.href == href && e.live == live) "FAILED" else "OTHER_OPEN")
        return null
    }

    /** Idempotent. */
    fun release(reason: String) {
        val e = entry ?: return
        // Clearing first makes a repeated release or a late cap return at once. The byte count is
        // read before the source is closed.
        entry = null; e.cancelCap()
        val buffered = e.buffered()
        e.source.close()
        log("warm released reason=$reason ageMs=${nowMs() - e.startedAt} bufferedBytes=$buffered")
    }
}
