package com.talsatix.desktop.download

import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.library.NewEpisodeQueue
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.desktop.library.OpmlExport
import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import java.util.concurrent.Executor

/**
 * The desktop podcast head: the [PodcastPoll] worker + the subscription-delivery
 * round-trip (follow → new-episode-queue push → poll → notify; auto rules on
 * unfollow).
 */
class DesktopPodcast(
    val poll: PodcastPoll,
    /** The desktop new-episode delivery queue. */
    val newQueue: NewEpisodeQueue,
    val notify: NotifyChoice,
    val auto: AutoSwitches,
    /** Local OPML export/import. */
    val opml: OpmlExport,
    private val io: Executor,
    private val account: () -> AccountId,
    /** The auto-refresh liveness ledger (when the last cycle ran, how many feeds, on-battery). */
    val feedStatus: FeedRefreshStatus? = null,
    /** The auto-advance rule — refreshed on follows, show prefs and account changes. */
    val autoUpNext: AutoUpNextController? = null,
) {
    /** Desktop transcript trigger, installed after construction. */
    var transcripts: com.talsatix.desktop.transcribe.DesktopTranscripts? = null

    /** Desktop station-catalog controller. */
    var stationCatalog: StationCatalogController? = null

    /** Follow toggled: queue new-episode delivery, refresh auto-up-next, poll only on follow. */
    fun onFollow(podcastId: String, slug: String, on: Boolean) {
        // Runs in the background: account() is read when the task runs, not when onFollow is
        // called, and the rest of this method does not wait for it.
        io.execute { newQueue.onFollow(account(), podcastId, on) }
        autoUpNext?.refresh("follow")
        if (on) {
            // On follow, check feeds now and confirm via notification.
            poll.poll(PollReason.FOLLOW)
            notify.followed()
        } else {
            // Unfollowing skips the poll and the notification; only the auto rules react.
            auto.onUnfollow(podcastId)
        }
    }

    /** Per-show delivery pref changed (handed to the queue in the background). */
    fun onNewEpisodes(showId: String, old: com.talsatix.shared.show.NewEpisodes, now: com.talsatix.shared.show.NewEpisodes) {
        // As in onFollow, the account is read on the io thread when the task runs.
        io.execute { newQueue.onSetting(account(), showId, old, now) }
        autoUpNext?.refresh("show-prefs")
    }

    /** Account switched: tell the poll, refresh the auto-up-next rule, and reload the
     * switches and notification choice. */
    fun accountChanged() {
        // All four run on the calling thread, in this order.
        poll.accountChanged()
        autoUpNext?.refresh("account")
        auto.load()
        notify.load()
    }
}
