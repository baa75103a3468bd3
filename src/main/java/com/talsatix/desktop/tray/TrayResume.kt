package com.talsatix.desktop.tray

import com.talsatix.app.store.LibraryView
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the last resume candidate computed on io; readers may see a stale value until a refresh
 * finishes.
 */
class TrayResume(private val store: () -> LocalStore, private val account: () -> AccountId, private val io: Executor) {
    private val ref = AtomicReference<Pair<ResumeRow, PlayableItem>?>(null)

    /** The last resume candidate loaded off-thread, or `null`. */
    fun current(): Pair<ResumeRow, PlayableItem>? = ref.get()

    /** Re-derive the resume candidate off-thread; a failure clears it. Results are read via [current]. */
    fun refresh(view: LibraryView?) {
        io.execute {
            // store and account are read when the task runs, and any thrown error leaves null.
            ref.set(runCatching { continueOf(view) { kind, id -> store().positionOf(account(), kind, id) } }.getOrNull())
        }
    }
}
