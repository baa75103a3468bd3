package com.talsatix.app.store

import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * Fills in followed shows that were kept without a title or artwork (a follow from another
 * device, an import) from their show pages over [transport], and keeps what it found.
 */
class LibraryFill(
    private val store: () -> LocalStore,
    transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
) {
    private val fetch = showFetchOf(transport)

    /** [done] gets [rows] with the missing parts filled, only when something was filled. */
    fun fill(account: AccountId, rows: List<LibraryRow>, done: (List<LibraryRow>) -> Unit) {
        val missing = rows.filter { it.kind == RecordKind.SHOW && it.slug != null && (it.title == null || it.artwork == null) }
        if (missing.isEmpty()) return
        net.execute {
            val found = missing.mapNotNull { row ->
                (fetch(row.slug!!) as? ShowFetch.Page)?.page?.show?.podcast?.takeIf { it.id == row.id }
                    ?.let { row.copy(title = row.title ?: it.title, artwork = row.artwork ?: it.image) }?.takeIf { it != row }
            }.associateBy { it.id }
            if (found.isEmpty()) return@execute
            io.execute {
                found.values.forEach { store().putLibraryRow(account, LibraryList.SUBSCRIPTION, it) }
                log("OcLibrary", "filled=${found.size} at=${nowMs()}")
                done(rows.map { found[it.id] ?: it })
            }
        }
    }
}
