package com.talsatix.desktop.power

/**
 * A cancellable hold that keeps the computer from sleeping while a recording is live. Only Linux
 * has a real implementation; other platforms get [NoSleepInhibit].
 */
interface SleepInhibit {
    /** Take the hold, labelling it [why]. True once held. */
    fun hold(why: String): Boolean

    /** Release it; idempotent. Safe to call when nothing is held. */
    fun release()
}
