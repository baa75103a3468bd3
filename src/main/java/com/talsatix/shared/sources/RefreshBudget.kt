package com.talsatix.shared.sources

/** How much one feed refresh may do: feeds due by [nowMs], at most [maxFeeds], until [untilMs]. */
data class RefreshBudget(val nowMs: Long, val maxFeeds: Int, val untilMs: Long) {
    companion object {
        /** The desktop's budget: up to 50 feeds within two minutes. */
        fun desktop(nowMs: Long) = RefreshBudget(nowMs, 50, nowMs + 120_000)
    }
}
