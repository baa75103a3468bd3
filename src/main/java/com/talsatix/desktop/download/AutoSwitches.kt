/*
 * Holds the auto-download master switch and the set of shows switched off as Compose state, and
 * keeps both in the local store. load reads the settings on the io executor and publishes them on
 * the main executor. Each change updates state at once and writes on io. Switching something off
 * removes unfinished auto downloads, and switching it on calls poll. Enabling a show while the
 * master is off switches every other followed show off in one step.
 */
package com.talsatix.desktop.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.download.DownloadOrigin
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/** The auto-downloader's master switch and per-show switches. */
class AutoSwitches(
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val downloads: DesktopDownloads,
    private val poll: () -> Unit,
) {
    var on by mutableStateOf(false)
        private set

    // Shows with their per-show toggle off; absent = on, so following a show adds it without a write.
    private var off by mutableStateOf(setOf<String>())

    /**
     * A show counts as on only while the master is on too, so with the master off every show
     * reports off.
     */
    fun isShowOn(podcastId: String): Boolean = on && podcastId !in off

    fun load() = io.execute {
        // If the store can't be opened, load stops and the state keeps its defaults.
        val s = runCatching { store() }.getOrNull() ?: return@execute
        val acct = account()
        val v = s.setting(AccountId.DEVICE, "autodl.on") == "1"
        val excluded =
            s.libraryRows(acct, LibraryList.SUBSCRIPTION).filter { s.setting(acct, "autodl.off.${it.id}") == "1" }
                .map { it.id }.toSet()
        main.execute {
            on = v
            off = excluded
        }
    }

    fun turn(v: Boolean) {
        on = v
        io.execute {
            store().putSetting(AccountId.DEVICE, "autodl.on", if (v) "1" else "0", false)
            // Turning the master off drops every unfinished auto download, not just one show's.
            if (v) poll() else downloads.remove(store().autoUnfinished(null).map { it.second })
        }
    }

    fun setShow(podcastId: String, v: Boolean) {
        // Returns before touching off here, because enableOnly rewrites it.
        if (v && !on) return enableOnly(podcastId) // the master is off: enable it and only this show
        off = if (v) off - podcastId else off + podcastId
        io.execute {
            val acct = account()
            store().putSetting(acct, "autodl.off.$podcastId", if (v) "0" else "1", false)
            if (!v) removeUnfinished(acct, podcastId) else poll()
        }
    }

    // One motion: the other shows switch off and the master on.
    private fun enableOnly(podcastId: String) = io.execute {
        val acct = account()
        val s = store()
        val others = s.libraryRows(acct, LibraryList.SUBSCRIPTION).map { it.id }.filter { it != podcastId }
        others.forEach { s.putSetting(acct, "autodl.off.$it", "1", false) }
        s.putSetting(AccountId.DEVICE, "autodl.on", "1", false)
        s.putSetting(acct, "autodl.off.$podcastId", "0", false)
        main.execute {
            off = (off - podcastId) + others
            on = true
        }
        poll()
    }

    // Unfollowing sweeps the show's not-finished auto downloads.
    fun onUnfollow(podcastId: String) = io.execute { removeUnfinished(account(), podcastId) }

    /**
     * Only AUTO rows of this show that are not yet DONE are removed; manual and finished downloads
     * stay.
     */
    private fun removeUnfinished(acct: AccountId, podcastId: String) {
        val rows = store().downloads(acct).filter {
            it.origin == DownloadOrigin.AUTO && it.parentId == podcastId && it.state != DownloadState.DONE
        }
        if (rows.isNotEmpty()) downloads.remove(rows.map { it.item.id })
    }
}
