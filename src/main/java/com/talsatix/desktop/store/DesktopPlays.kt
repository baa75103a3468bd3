package com.talsatix.desktop.store

import com.talsatix.desktop.platform.OcThreads
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.WriteResult
import java.util.concurrent.Executor

/**
 * Play sink for the desktop engine: records each play in the store and, when the
 * write is COMMITTED, runs [onRecorded] on [main]. Every outcome is logged.
 */
fun desktopPlaySink(
    store: () -> LocalStore,
    account: () -> AccountId,
    onRecorded: () -> Unit,
    main: Executor = OcThreads.main,
    log: (String) -> Unit = {},
): (PlayableItem, Long) -> Unit = { item, startedAtMs ->
    // A store fault becomes a null result (logged as FAILED) so the caller is
    // never aborted by this callback.
    val result = try { store().recordPlay(account(), item, startedAtMs) } catch (e: RuntimeException) { null }
    log("history recorded kind=${item.kind.name} result=${result?.name ?: "FAILED"}")
    if (result == WriteResult.COMMITTED) runCatching { main.execute { onRecorded() } }
}
