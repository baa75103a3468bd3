package com.talsatix.shared.sync

import com.talsatix.shared.store.StoreClock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks whether the server answers, from the outcome of each observed request: an answer means
 * [Reachability.ONLINE], no answer means [Reachability.DOWN]. Listeners hear each change.
 */
class ConnectionMonitor(private val clock: StoreClock) {
    data class State(val reachability: Reachability, val sinceMs: Long)

    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()

    @Volatile
    var state: State = State(Reachability.ONLINE, clock.wallMs())
        private set

    fun addListener(listener: (State) -> Unit) {
        listeners += listener
    }

    /** Records the outcome of one request. */
    fun observe(answer: SyncAnswer) {
        val now = if (answer is SyncAnswer.Unreachable) Reachability.DOWN else Reachability.ONLINE
        val next = synchronized(this) {
            if (state.reachability == now) return
            State(now, clock.wallMs()).also { state = it }
        }
        listeners.forEach { it(next) }
    }
}
