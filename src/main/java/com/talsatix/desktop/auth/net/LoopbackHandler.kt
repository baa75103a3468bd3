package com.talsatix.desktop.auth.net

import com.talsatix.desktop.auth.LoopbackVerdict

/**
 * What the listener hands a verdict to, so it can compare and finish without seeing the flow's
 * types.
 */
interface LoopbackHandler {
    /** Whether this verdict belongs to the flow. */
    fun matches(verdict: LoopbackVerdict): Boolean

    /**
     * Runs at most once, with the accepted verdict; returns the kind of return page to show.
     */
    fun finish(verdict: LoopbackVerdict): PageKind
}
