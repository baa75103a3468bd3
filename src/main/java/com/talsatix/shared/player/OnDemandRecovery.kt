package com.talsatix.shared.player

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.concurrent.Executor

/**
 * Recovers episodes whose media address went stale: a failed stream asks the server once for a
 * fresh address ([refreshRequest] over [transport], on [parseContext]) and plays on from the
 * failed position; an episode that starts again with an address known to be stale gets the fresh
 * one at once. Calls come on the player's thread ([ui]), and the answers go back there.
 */
class OnDemandRecovery(
    private val transport: SyncTransport,
    private val serverDown: () -> Boolean,
    private val parseContext: Executor,
    private val ui: Executor,
    private val clock: () -> Long,
    private val log: (String) -> Unit,
) {
    /** Fresh copies learnt, by item id, with when they were learnt. */
    private val fresh = HashMap<String, Pair<PlayableItem, Long>>()

    /** Items whose one refresh since they became current is spent. */
    private val spent = HashSet<String>()

    /** [item] became current: its refresh is allowed again, and a known fresh address is swapped in while it opens. */
    fun onStart(item: PlayableItem, isReady: () -> Boolean, swap: (PlayableItem) -> Unit) {
        spent.remove(item.id)
        val (known, at) = fresh[item.id] ?: return
        if (clock() - at > KEEP_MS) {
            fresh.remove(item.id)
            return
        }
        if (known.source != item.source && !isReady()) {
            log("recovery start swap item=${item.id}")
            swap(known)
        }
    }

    /** [item]'s stream failed at [positionMs]: [swap] plays a fresh copy from there, else [giveUp]. */
    fun onError(
        item: PlayableItem,
        failure: StreamFailure,
        positionMs: Long,
        giveUp: () -> Unit,
        swap: (PlayableItem, Long) -> Unit,
    ) {
        val request = refreshRequest(item)
        if (request == null || failure == StreamFailure.UNSUPPORTED || !spent.add(item.id) || serverDown()) {
            log("recovery none item=${item.id} failure=$failure")
            return giveUp()
        }
        parseContext.execute {
            val answer = try {
                transport.exchange(request)
            } catch (e: RuntimeException) {
                SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
            }
            val (result, copy) = parseRefresh(item, answer, clock())
            log("recovery refresh item=${item.id} result=$result")
            ui.execute {
                if (result == RefreshResult.FRESH && copy != null) {
                    fresh[item.id] = copy to clock()
                    swap(copy, positionMs)
                } else {
                    giveUp()
                }
            }
        }
    }

    private companion object {
        const val KEEP_MS = 60 * 60_000L
    }
}
