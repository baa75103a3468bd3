package com.talsatix.desktop.store

import com.talsatix.app.library.LatestController
import com.talsatix.app.library.SavedController
import com.talsatix.app.show.EpisodeProgress
import com.talsatix.app.show.StoreEpisodeProgress
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryFill
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.OffMainTransport
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.SyncUserAgent
import java.util.concurrent.Executor

/**
 * Desktop Saved + Latest + Browse controllers over the shared stores. The sync
 * [transport] backs Latest's show fetch and Browse's [LibraryFill]; store work runs
 * on [io], network fill on [net], and results are delivered on [main].
 */
class DesktopLibrary(
    store: () -> LocalStore,
    account: () -> AccountId,
    transport: SyncTransport,
    isDown: () -> Boolean = { false },
    io: Executor = OcThreads.store,
    net: Executor = OcThreads.sync,
    main: Executor = OcThreads.main,
    log: (String, String) -> Unit = OcLog::line,
    nowMs: () -> Long = System::currentTimeMillis,
    /** Optional followed source handed to Latest; null = none. */
    followed: FollowedSource? = null,
) {
    val io = io
    val main = main
    val followed = followed
    /** Episode progress over the store, built lazily on first use behind the
     *  [EpisodeProgress] seam. */
    val progress: EpisodeProgress = object : EpisodeProgress {
        // Building the library never touches the store; store() is called once, on the first read
        // or mark, and that store is kept. The account stays a function and is read on each use.
        private val real: StoreEpisodeProgress by lazy { StoreEpisodeProgress(store(), account) }
        override fun read(episodeIds: List<String>) = real.read(episodeIds)
        override fun mark(input: PositionInput) = real.mark(input)
    }

    /** Saved episodes. */
    val saved: SavedController = SavedController(store, account, io, main,
        { log("OcLibrary", it) }, nowMs)

    /** Latest episodes, fetched through the sync transport. */
    val latest: LatestController = LatestController(store, account, io, main, net,
        showFetchOf(transport), isDown, { log("OcLibrary", it) }, nowMs, followed, true)

    /** Browse: cached library pages filled from the network; an adopted account
     *  takes over the guest's saved items. */
    val library: LibraryController = LibraryController(
        store = store,
        account = account,
        io = io,
        main = main,
        fill = LibraryFill(store, transport, io, net, nowMs, log),
        adoptSaved = { saved.adoptGuest(it) },
        nowMs = nowMs,
        log = log,
    )

    fun accountChanged() {
        // Each reload is wrapped separately, so a failure in Saved still lets Latest reload and
        // Browse invalidate. Their exceptions are dropped; one from invalidate() reaches the
        // caller.
        runCatching { saved.reload() }
        runCatching { latest.reload() }
        library.invalidate()
    }

    companion object {
        /**
         * The real desktop library: an anonymous transport whose blocking calls run
         * off main via [OffMainTransport], the app monitor's reachability for offline,
         * and a [FollowedSource] over [DesktopApp.signalTransport].
         */
        fun live(app: DesktopApp) = DesktopLibrary(
            store = { app.store },
            account = app::libraryAccount,
            transport = OffMainTransport(DesktopHome.anonymousTransport("https://service.example")),
            isDown = { app.monitor.state.reachability == Reachability.DOWN },
            followed = FollowedSource(wiring = { app.store }, account = app::libraryAccount,
                signalTransport = app.signalTransport,
                sourceTransport = HttpSourceTransport(SourceUserAgent.build(appVersionOrNull(), desktopPlatform())),
                nowMs = System::currentTimeMillis,
                isDown = { app.monitor.state.reachability == Reachability.DOWN },
                log = { OcLog.line("OcSources", it) }),
        )

        /** The sync API User-Agent for this build and platform. */
        internal fun apiUserAgent(): String =
            SyncUserAgent.build(appVersionOrNull(), desktopPlatform())

        /**
         * A missing resource gives null instead of failing, so the User-Agent builders get no
         * version.
         */
        internal fun appVersionOrNull(): String? =
            object {}.javaClass.getResourceAsStream("/ocversion.txt")?.use {
                // The leading slash resolves from the classpath root. trim() drops a trailing
                // newline in the file, so "1.2\n" becomes "1.2".
                it.readBytes().decodeToString().trim()
            }

        internal fun desktopPlatform(): String {
            // A missing os.name becomes empty and falls through to "Linux", as does any name that
            // matches neither check.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                os.contains("win") -> "Windows"
                os.contains("mac") -> "macOS"
                else -> "Linux"
            }
        }
    }
}
