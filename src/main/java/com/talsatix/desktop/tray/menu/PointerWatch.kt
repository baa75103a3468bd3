package com.talsatix.desktop.tray.menu

/**
 * Decides, per tick, whether the menu should close: [NEVER_INSIDE_MS] after opening if the
 * pointer never entered it, or [OUTSIDE_AFTER_INSIDE_MS] after leaving once it had been inside.
 */
class PointerWatch(private val openedAtMs: Long) {
    private var outsideSince: Long? = null
    private var wasInside = false

    fun tick(nowMs: Long, inside: Boolean): Boolean {
        if (inside) {
            wasInside = true
            // Re-entering clears the leave timer, so each exit gets a full 1,500 ms.
            outsideSince = null
            return false
        }
        if (!wasInside) return nowMs - openedAtMs >= NEVER_INSIDE_MS
        // The first outside tick after being inside starts the clock; closing needs a later tick
        // 1,500 ms on.
        val since = outsideSince ?: nowMs.also { outsideSince = it }
        return nowMs - since >= OUTSIDE_AFTER_INSIDE_MS
    }

    companion object {
        const val NEVER_INSIDE_MS = 8_000L
        const val OUTSIDE_AFTER_INSIDE_MS = 1_500L
    }
}
