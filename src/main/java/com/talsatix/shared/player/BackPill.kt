package com.talsatix.shared.player

/** The offer to go back to [backToMs] after a jump to [atMs]. */
data class BackPill(val backToMs: Long, val atMs: Long)
