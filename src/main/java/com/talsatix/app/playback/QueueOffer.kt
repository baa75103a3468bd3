package com.talsatix.app.playback

import com.talsatix.shared.player.QueueTarget

/** How an offer of items to the queue went: [added] of them reached [target]; [atCap] = it was full. */
data class QueueOffer(val target: QueueTarget, val added: Int, val atCap: Boolean)
