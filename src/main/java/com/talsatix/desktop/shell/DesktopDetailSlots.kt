package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.share.ShareSheet
import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.app.show.ShowSettingsSheet
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.ui.enqueueNote
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.ui.strings.OcStr

/**
 * Desktop [DetailSlots]: gives the shared detail screens their desktop answers (share-link copy,
 * follow, transcript notes, the show-settings sheet) and surfaces what the actions do via toasts.
 */
class DesktopDetailSlots(
    private val notice: (OcStr) -> Unit,
    private val copy: ((String) -> Unit)? = null,
    showPrefs: ShowPrefsStore? = null,
    /** Desktop downloads; null when none are wired. */
    downloadSlots: DownloadSlots? = null,
    /** Desktop transcripts, follow and auto-download prefs; null leaves them off. */
    private val podcast: DesktopPodcast? = null,
    /** The current effective caps for the show-settings sheet; read at render time. */
    private val soundCaps: () -> AdvancedCaps? = { null },
) : DetailSlots {
    override val downloads: DownloadSlots? = downloadSlots

    // Non-null exactly while the share sheet is open. It is set only by share, which exists only
    // when copy is non-null, and cleared on dismiss. Being Compose state, changing it recomposes
    // ShareHost.
    private var pending by mutableStateOf<Pair<String, String>?>(null)

    // Share-link: on desktop the link is copied and confirmed with a toast, so the action is
    // offered only when a copier is injected.
    override val share: ((String, String) -> Unit)? =
        if (copy != null) { title, url -> pending = title to url } else null

    // Kept in step with share: both depend only on copy being injected.
    override val shareCopies: Boolean = copy != null

    // Null without a prefs store, so no settings sheet is offered. The second lambda argument is
    // ignored. Without podcast, both the new-episodes callback and the auto-download row are
    // passed as null.
    override val showSettings: (@Composable (String, String, Boolean, () -> Unit) -> Unit)? =
        showPrefs?.let { store ->
            // The sound caps are read at render time.
            { showId, _, followed, onDismiss ->
                ShowSettingsSheet(showId, store, followed,
                    podcast?.let { p -> { old: NewEpisodes, now: NewEpisodes -> p.onNewEpisodes(showId, old, now) } },
                    podcast?.let { p -> @Composable { AutoShowSwitchRow(showId, p.auto) } },
                    OcStr.show_set_footer_computer, onDismiss, caps = soundCaps())
            }
        }

    val shareOpen: Boolean get() = pending != null

    override fun say(k: OcStr) = notice(k)

    /** The shared "Play next"/"Play last" placed toast, using the shared [enqueueNote] wording. */
    override fun enqueued(result: EnqueueResult, where: QueueWhere) {
        // enqueueNote may return null for a result that has no wording, and then no toast is
        // shown.
        enqueueNote(result, where)?.let(::say)
    }

    /** The share sheet, hosted once by the shell (copies the link, confirms with a toast). */
    @Composable fun ShareHost() {
        // Nothing renders while no share is pending.
        val (title, url) = pending ?: return
        ShareSheet(title = title, url = url,
            onCopy = { copy?.invoke(it); say(OcStr.desktop_keys_link_copied) }, // copy is non-null: pending is only set on that path
            onDismiss = { pending = null })
    }

    // Follow tracks the real store when one is injected; otherwise it does nothing.
    override fun onFollow(podcastId: String, slug: String, on: Boolean) {
        podcast?.onFollow(podcastId, slug, on)
    }

    // Null when there is no podcast or it has no transcripts, so no note is shown.
    override fun transcriptNote(episodeId: String): (@Composable () -> Unit)? =
        podcast?.transcripts?.note(episodeId)
}
