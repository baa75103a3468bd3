package com.talsatix.desktop.download

import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId

/** Where a finished read goes — desktop wires each to the engine that owns it. */
interface PollSinks {
    /** One show's parsed page → the Latest Episodes engine. */
    fun latest(outcome: PageReadOutcome, followedIds: Set<String>, nowMs: Long)
    /** A show's pages → the new-episode queue. */
    fun queue(account: AccountId, pages: Map<String, List<PlayableItem>>)
    /** A pass's new episodes → the grouped notification. */
    fun announce(announcement: Announcement)
}
