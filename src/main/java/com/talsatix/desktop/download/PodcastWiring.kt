/*
 * Builds the desktop podcast graph and returns it as a DesktopPodcast. A new-episode queue and an
 * auto-up-next controller each get their own DesktopQueuePort over playback and the main thread.
 * The controller is attached to playback and refreshed whenever the poll delivers pages.
 * PodcastPoll reads show pages and hands each result to PollSinks, which forward it to the Latest
 * engine, the queue and a grouped notification. A feed refresh job, switches, notification choice
 * and OPML export are also built.
 */
package com.talsatix.desktop.download

import com.talsatix.app.library.NewEpisodeQueue
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.desktop.library.AwtSaveChooser
import com.talsatix.desktop.library.OpmlExport
import com.talsatix.desktop.notify.Note
import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.transcribe.PowerSource
import com.talsatix.desktop.transcribe.SysfsPower
import com.talsatix.shared.download.PageReadOutcome
import com.talsatix.shared.download.ShowFetch
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import java.util.concurrent.TimeUnit

/** Build the desktop podcast graph. */
fun buildDesktopPodcast(
    app: DesktopApp,
    lib: DesktopLibrary,
    playback: DesktopPlayback,
    downloads: DesktopDownloads,
    fetchPage: (String) -> ShowFetch,
    notifier: () -> Notifier,
    strings: DesktopOcStrings,
    openLatest: () -> Unit,
): DesktopPodcast {
    // The store thread is shared as the database executor by the queue, the controller, the poll,
    // the switches, the notification choice and the OPML export.
    val io = OcThreads.store
    val main = OcThreads.main
    val log: (String) -> Unit = { OcLog.line("OcPoll", it) }
    val newQueue: NewEpisodeQueue = NewEpisodeQueue(
        store = { app.store }, dbExecutor = io, port = DesktopQueuePort(playback, main),
        newRead = { id -> playback.showPrefs.readNow(id).newEpisodes },
        latestCached = { a, id -> lib.latest.cachedPlayableIds(a, id) },
        log = { OcLog.line("OcPlay", it) },
    )
    val autoUpNext = AutoUpNextController(
        store = { app.store }, account = { app.libraryAccount() }, dbExecutor = io,
        port = DesktopQueuePort(playback, main),
        cacheAndPins = { a -> lib.latest.cacheAndPins(a) },
        newRead = { id -> playback.showPrefs.readNow(id).newEpisodes },
        online = { app.monitor.state.reachability != Reachability.DOWN },
        log = { OcLog.line("OcPlay", it) },
        schedule = { delayMs, task -> OcThreads.sync.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS) },
        markPlayed = { lib.latest.markPlayed(it) },
    )
    // The same controller backs the poll's queue sink.
    playback.autoUpNextActions = autoUpNext
    // The controller's refresh now runs both from playback's tail trigger and from the poll's
    // queue sink below.
    playback.tailTrigger = autoUpNext::refresh
    val sinks = object : PollSinks {
        override fun latest(outcome: PageReadOutcome, followedIds: Set<String>, nowMs: Long) =
            lib.latest.ingest(outcome, followedIds, nowMs)
        // Queue sink: the new-episode queue takes the pages first, then the controller refreshes
        // with the tag "pages".
        override fun queue(account: AccountId, pages: Map<String, List<PlayableItem>>) {
            newQueue.onShowPages(account, pages)
            autoUpNext.refresh("pages")
        }
        override fun announce(announcement: Announcement) {
            // The item count picks the plural form and is also its argument, so 3 items pick the
            // form for 3 and insert 3. The body joins the show names with ", ".
            val n = announcement.items.size
            notifier().show(
                Note(strings.pluralText(OcPlural.desktop_notify_new_episodes, n, n),
                    announcement.shows.joinToString(", "), strings.text(OcStr.desktop_notify_open)),
                onClick = openLatest,
            )
        }
    }
    // If os.name is missing, orEmpty makes this false, so power falls back to a PowerSource that
    // returns null.
    val linux = System.getProperty("os.name").orEmpty().lowercase().contains("linux")
    // No job when the library has no followed engine, and then feedStatus is null too. earliestDue
    // is null when the account has no source feeds.
    val feedJob = lib.followed?.let { engine ->
        FeedRefreshJob(
            refresh = engine::refresh,
            earliestDue = { app.store.sourceFeeds(app.libraryAccount()).minOfOrNull { it.next_due_at_ms } },
            feedCount = { app.store.sourceFeeds(app.libraryAccount()).size },
            power = if (linux) SysfsPower() else PowerSource { null },
        )
    }
    // isDown is the exact opposite of the controller's online check, so both read the same
    // reachability state.
    val poll = PodcastPoll(
        store = { app.store }, account = { app.libraryAccount() }, io = io, net = OcThreads.net,
        schedule = { ms, action -> OcThreads.sync.schedule(Runnable { action() }, ms, TimeUnit.MILLISECONDS) },
        fetchPage = fetchPage, isDown = { app.monitor.state.reachability == Reachability.DOWN },
        sinks = sinks,
        auto = DownloadsAutoPort(downloads, playing = { playback.now?.mediaId }),
        log = log,
        followed = lib.followed,
        job = feedJob,
    )
    // A Latest read request starts a poll tagged LATEST.
    lib.latest.setReader { poll.poll(PollReason.LATEST) }
    // Changing a switch starts a poll tagged SWITCH.
    val auto = AutoSwitches(store = { app.store }, account = { app.libraryAccount() },
        io = io, main = main, downloads = downloads, poll = { poll.poll(PollReason.SWITCH) })
    val notify = NotifyChoice({ app.store }, io, main) { notifier().live }
    val opml = OpmlExport({ app.store }, { app.libraryAccount() }, io, main, AwtSaveChooser(),
        { System.currentTimeMillis() }, feeds = app::followedFeeds,
        dialogTitle = { strings.text(OcStr.desktop_opml_dialog) })
    return DesktopPodcast(poll, newQueue, notify, auto, opml, io, { app.libraryAccount() },
        feedStatus = feedJob?.status, autoUpNext = autoUpNext)
}
