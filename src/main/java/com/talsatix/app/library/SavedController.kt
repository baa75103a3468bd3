package com.talsatix.app.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.library.SavedItem
import com.talsatix.shared.library.SavedKind
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/** Saved episodes and bookmarks of the current account; the store on [io], the list on [main]. */
class SavedController(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
) {
    var items by mutableStateOf<List<SavedItem>>(emptyList())
        private set

    fun reload() = io.execute { load() }

    /** The server's changes arrived: read again. */
    fun onSynced() = reload()

    /** Saves [item] ([on]) or drops it from Saved. */
    fun save(item: PlayableItem, on: Boolean) = io.execute {
        val acct = account()
        if (on) store().putSaved(acct, SavedItem(SavedKind.SAVED, item.id, item, null, null, nowMs()))
        else store().removeSaved(acct, SavedKind.SAVED, item.id)
        load()
    }

    /** Bookmarks [item] at [positionMs] with [note]; [done] runs on [main] once it is kept. */
    fun addBookmark(item: PlayableItem, note: String?, positionMs: Long, done: () -> Unit) = io.execute {
        val result = store().putSaved(account(), SavedItem(SavedKind.BOOKMARK, "${item.id}@$positionMs", item, note, positionMs, nowMs()))
        log("bookmark ${result.name}")
        load()
        main.execute(done)
    }

    fun removeBookmark(saved: SavedItem) = io.execute {
        store().removeSaved(account(), SavedKind.BOOKMARK, saved.id)
        load()
    }

    /** [to] signed in on this device: the signed-out library's saved items move to it. */
    fun adoptGuest(to: AccountId) = io.execute {
        if (to == AccountId.DEVICE) return@execute
        val s = store()
        val guest = s.savedItems(AccountId.DEVICE)
        for (g in guest) {
            s.putSaved(to, g)
            s.removeSaved(AccountId.DEVICE, g.kind, g.id)
        }
        if (guest.isNotEmpty()) log("adopted saved=${guest.size}")
        load()
    }

    private fun load() {
        val acct = account()
        val list = store().savedItems(acct)
        main.execute { if (account() == acct) items = list }
    }
}
