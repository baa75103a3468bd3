package com.talsatix.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application

import coil3.PlatformContext

import com.talsatix.app.artwork.CoilLogoCache
import com.talsatix.app.artwork.LogoPrefetcher
import com.talsatix.app.artwork.storeLogoSources
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.home.HomeUi
import com.talsatix.app.home.StoreHomeSettings
import com.talsatix.app.home.StoreScreenCache
import com.talsatix.app.search.LocalCatalogViews
import com.talsatix.app.search.SourceRbFallback
import com.talsatix.app.taste.StoreTasteSettings
import com.talsatix.app.theme.OcDimens
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.audio.out.JavaSoundOutputs
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.buildDesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.location.DesktopLocationSource
import com.talsatix.desktop.location.osLocatorFor
import com.talsatix.desktop.media.mpris.raiseRunning
import com.talsatix.desktop.notify.NoNotifier
import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.packaging.SelfTest
import com.talsatix.desktop.packaging.SelfTestArgs
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.desktop.platform.InstanceLock
import com.talsatix.desktop.platform.NativeDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.VolumePrefs
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.platform.WmClass
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.player.LocalProgress
import com.talsatix.desktop.record.DesktopFeatures
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.buildDesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.desktop.search.LocalIndex
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopSkipSettings
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.chromeFlags
import com.talsatix.desktop.shell.panel.panelSession
import com.talsatix.desktop.store.DesktopCatalogFiles
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.store.desktopPlaySink
import com.talsatix.desktop.store.PersistedHomeSettings
import com.talsatix.desktop.transcribe.buildDesktopTranscripts
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume
import com.talsatix.desktop.video.desktopVideoSession
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.nearby.parsePoint
import com.talsatix.shared.player.OnDemandRecovery
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.songart.SongArtCache
import com.talsatix.shared.player.songart.SongArtFetcher
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.Source
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LazyPlaybackStore
import com.talsatix.shared.sync.ListeningApply
import com.talsatix.shared.video.VideoResolver
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.log.UiLogSink
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr

import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // The packaging self-test runs headless and exits with its own status code.
    SelfTest.parseArgs(args)?.let { exit ->
        System.setProperty("java.awt.headless", "true")
        val code = when (exit) {
            is SelfTestArgs.Run -> SelfTest.run(exit.out, System.getProperty("compose.application.resources.dir"))
            // An unrecognised self-test request exits with status 2.
            SelfTestArgs.Usage -> 2
        }
        exitProcess(code)
    }

    // This is taken before any startup work, so the launch time reported later covers all of it.
    val launchStart = System.nanoTime()

    OcDimens.useScreenPadding(8.dp)

    if (System.getProperty("os.name").lowercase().startsWith("mac")) {
        System.setProperty("apple.awt.enableTemplateImages", "true")
    }
    WmClass.apply(WmClass.idFor(System.getProperty("oc.dirs")))

    // The first variable wins and the second is a fallback. A value that is not a whole number
    // gives null.
    val exitAfterMs = (System.getenv("OC_DESKTOP_EXIT_AFTER_MS") ?: System.getenv("OC_SPIKE_EXIT_AFTER_MS"))
        ?.toLongOrNull()

    val dirs = AppDirs.current()
    // The directories must exist before the log opens its file under dirs.logs.
    dirs.ensure()
    NativeDirs.apply(dirs)
    OcLog.init(dirs.logs)
    // UI-layer log lines go into the same log file.
    UiLog.sink = UiLogSink(OcLog::line)
    OcLog.line("OcDesktop", "start version=${appVersion()} os=${System.getProperty("os.name")} arch=${System.getProperty("os.arch")}")

    // Only one instance may run; a second launch tries to raise the first one and then leaves.
    val lock = try {
        val acquired = InstanceLock.tryAcquire(dirs.local)
        if (acquired == null) {
            OcLog.line("OcInstance", "another instance holds the lock; exiting")
            // On Linux the running instance is asked over D-Bus (MPRIS) to come forward.
            val raised = if (System.getProperty("os.name").lowercase().startsWith("linux")) {
                // The blank check comes first, so raiseRunning only ever gets a non-blank bus
                // address. Without a session bus, raised is false and the alert is shown.
                !System.getenv("DBUS_SESSION_BUS_ADDRESS").isNullOrBlank() &&
                    raiseRunning(System.getenv("DBUS_SESSION_BUS_ADDRESS"))
            } else {
                false
            }
            OcLog.line("OcInstance", "raise running=$raised")
            if (!raised) showAlreadyOpen()
            OcLog.close()
            // Returning here skips all later setup. The log is closed first because main ends with
            // this return.
            return
        }
        acquired
    } catch (e: IOException) {
        OcLog.line("OcInstance", "instance lock unavailable")
        // If the lock cannot be used, startup goes on without single-instance protection. lock
        // stays null, so the final lock?.close() does nothing.
        null
    }

    val locale = chooseLocale(System.getenv("OC_DESKTOP_LOCALE"))
    val strings = DesktopOcStrings.load(locale)

    val artworkLoader = desktopArtworkLoaderCached(dirs.cache.resolve("artwork"))

    // Load the audio natives off the UI thread.
    OcThreads.audio.execute {
        // A failure here is only logged, with its message cut to 160 characters, and startup
        // continues. Transcripts can call Natives.load again later through loadNatives.
        runCatching { Natives.load(dirs) }
            .onFailure { OcLog.line("audio", "natives failed: ${it.javaClass.simpleName}: ${it.message?.take(160)}") }
    }

    val engine = DesktopAudioEngine(
        if (System.getProperty("oc.dev.out") == "null") NullOutputs(true) else JavaSoundOutputs(),
    )
    val texts = PlayerTexts(
        reconnecting = strings.text(OcStr.player_reconnecting),
        streamUnreachable = strings.text(OcStr.player_stream_unreachable),
        episodeUnplayable = strings.text(OcStr.player_episode_unplayable),
        chapterUnplayable = strings.text(OcStr.player_chapter_unplayable),
    )

    // The store is opened later by the session; the player reaches it lazily.
    val app = DesktopApp(dirs = dirs, strings = strings, locale = locale)
    // app.store is read on each access, not when this object is built.
    val store = LazyPlaybackStore { app.store }
    val recovery = OnDemandRecovery(
        transport = DesktopHome.anonymousTransport("https://tunewell.example"),
        serverDown = { app.serverDown() },
        parseContext = OcThreads.sync,
        ui = OcThreads.main,
        System::currentTimeMillis,
        { OcLog.line("OcRecovery", it) },
    )
    val library = DesktopLibrary.live(app)
    // Filled once the station catalogue has published its reader.
    val rbReader = AtomicReference<StationCatalogReader?>(null)
    val radioBrowserFeeds = RadioBrowserSource(
        localCandidates = { app.store },
        transport = HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        policy = { library.followed?.currentPolicy() },
        System::currentTimeMillis,
        { app.serverDown() },
        { rbReader.get() },
    )
    val onPlay = desktopPlaySink(
        store = { app.store },
        account = app::libraryAccount,
        onRecorded = { library.library.invalidate() },
        log = { OcLog.line("OcPlays", it) },
    )
    // Set to the recordings' progress once recording is available.
    val recordingProgress = AtomicReference<LocalProgress?>(null)
    // This returns null for every id until recordingProgress is set. It stays null for good when
    // recording is unavailable.
    val localProgress = DeferredLocalProgress(recordingProgress)
    val songArtLive = DesktopHome.anonymousTransport("https://tunewell.example")
    val songArtDirect = DeezerDirect(
        HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        policy = { library.followed?.currentPolicy() },
        System::currentTimeMillis,
    )
    // Warm the cached source policy off the main thread.
    OcThreads.net.execute { runCatching { library.followed?.refreshPolicy() } }
    val songArtCache = SongArtCache(System::currentTimeMillis)
    val playback = DesktopPlayback(
        engine = engine,
        store = store,
        texts = texts,
        recovery = recovery,
        onPlay = onPlay,
        account = app::libraryAccount,
        onPlayingChanged = { playing -> app.playingChanged(playing) },
        localProgress = localProgress,
        songArtFetcher = { onCover -> songArtFetcher(songArtLive, songArtDirect, songArtCache, onCover) },
        songArtEnabled = {
            // Counts as enabled until the policy is known.
            library.followed?.cachedPolicy()?.enabled(Source.TITLE_RULES) ?: true
        },
        radioBrowserFeeds = radioBrowserFeeds,
    )
    val siteOpener = DesktopSiteOpener(locale)
    // This stays null until a window is stored. The video session then gets no parent window.
    val videoWindow = AtomicReference<Window?>(null)
    val desktopVideo = desktopVideoSession(
        playback = playback, site = siteOpener, lang = { locale },
        title = { strings.text(OcStr.video_window_title) }, log = { OcLog.line("OcVideo", it) },
        window = { videoWindow.get() },
    )
    val video = desktopVideo.session
    val videoResolver = VideoResolver(
        transport = DesktopHome.anonymousTransport("https://tunewell.example"),
        background = OcThreads.net,
        ui = OcThreads.main,
        System::currentTimeMillis,
        { s -> OcLog.line("OcVideo", s) },
    )
    val listeningApply = ListeningApply(
        reload = { library.saved.onSynced() },
        resume = playback::resume,
        adoptStored = { playback.adoptStored() },
    )

    app.onListening = listeningApply::apply
    app.onSyncRunning = { running -> library.setSyncing(running) }

    val downloadsApi = DesktopHome.anonymousTransport("https://tunewell.example")
    val downloads = DesktopDownloads(
        store = { app.store },
        authorization = app::libraryAccount,
        dir = dirs.local.resolve("downloads"),
        storeThread = OcThreads.store,
        workers = OcThreads.engine,
        ui = OcThreads.main,
        fetcher = { item, progress -> downloadsApi.fetchMedia(item, progress) },
        log = { OcLog.line("OcDownloads", it) },
    )
    engine.fileFor = downloads::localFile
    app.onAccountDeleted = downloads::deleteAll

    // Until a real notifier is set, NoNotifier receives everything. Readers go through
    // notifier.get(), so they pick up the replacement.
    val notifier = AtomicReference<Notifier>(NoNotifier)
    // Replaced once a window can answer the open.
    val openLatest = AtomicReference<() -> Unit>({ })
    val podcast = buildDesktopPodcast(
        app = app, library = library, playback = playback, downloads = downloads,
        fetch = showFetchOf(downloadsApi), notifier = { notifier.get() }, strings = strings, openLatest = { openLatest.get().invoke() },
    )
    val trayResume = TrayResume(store = { app.store }, account = app::libraryAccount, OcThreads.store)
    val trayQuickNow = AtomicReference(TrayQuick.EMPTY)
    // Calls made before a window replaces this do nothing.
    val openRecordingsHook = AtomicReference<() -> Unit>({ })
    val recording: DesktopRecording? = buildDesktopRecording(
        features = DesktopFeatures.load(),
        dirs = dirs,
        store = { app.store },
        authorization = app::libraryAccount,
        fetch = downloadsApi,
        base = "https://tunewell.example",
        strings = strings,
        notifier = { notifier.get() },
        openRecordings = { openRecordingsHook.get().invoke() },
    )
    if (recording != null) {
        // The account-deletion hook for recordings is installed only when recording is available.
        app.onAccountDeletedFor = recording::onAccountDeleted
    }
    val recordFlow: RecordFlow? = recording?.flow(
        library = library.library,
        fetch = downloadsApi,
        base = "https://tunewell.example",
        playSystem = { item -> playback.play(item) },
        account = { app.libraryAccount() },
    )
    if (recording != null) {
        recordingProgress.set(recording.playback)
        // Recordings are looked up first; everything else falls through to downloads.
        val inner = engine.fileFor
        // inner is read before the reassignment. If the lambda read engine.fileFor itself, it
        // would call the new lambda and recurse without end.
        engine.fileFor = { id -> recording.localFile(id) ?: inner(id) }
    }
    val gallery = System.getenv("OC_DESKTOP_GALLERY") == "1"
    val devPlay = System.getProperty("oc.dev.play")?.takeIf { it.isNotBlank() }

    val stationCatalogService = StationCatalogService(
        files = DesktopCatalogFiles(dirs.local.toFile()),
        transport = HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        enabled = { library.followed?.catalogEnabled() ?: true },
        now = System::currentTimeMillis,
        // One hour.
        maxAgeMs = 3_600_000L,
    )
    // Set once Home exists; until then the prefetch sees no Home state.
    var homeUiNow: () -> HomeUi? = { null }
    val catalog = StationCatalogController(
        service = stationCatalogService,
        store = OcThreads.store,
        net = OcThreads.net,
        ui = OcThreads.main,
        log = { tag, message -> OcLog.line(tag, message) },
        prefetchLogos = {
            val cache = CoilLogoCache(artworkLoader, PlatformContext.INSTANCE)
            val summary = LogoPrefetcher(
                isFresh = cache::isFresh,
                fetch = cache::fetch,
                now = System::currentTimeMillis,
                lastRun = { app.store.setting(AccountId.DEVICE, "logos.prefetch.at")?.toLongOrNull() },
                recordRun = { app.store.putSetting(AccountId.DEVICE, "logos.prefetch.at", it.toString(), false) },
                maxCount = 600,
                maxBytes = 8_388_608L,
            ).run(
                storeLogoSources(
                    store = app.store,
                    reader = stationCatalogService.reader,
                    home = { homeUiNow() },
                    getNearby = { parsePoint(app.store.setting(AccountId.DEVICE, "nearby.point")) },
                    currentSource = app::libraryAccount,
                ),
            )
            OcLog.line("OcCatalog", "logos fetched=${summary.fetched} skipped=${summary.skipped} failed=${summary.failed} bytes=${summary.bytes}")
        },
    )
    // rbReader is set only after publish. Radio-browser lookups made before this point get a null
    // reader.
    stationCatalogService.publish()
    val stationCatalogViews = LocalCatalogViews(stationCatalogService.reader)
    rbReader.set(stationCatalogService.reader)
    // Both calls run in order on one task, so onStart only begins after refreshPolicy returns.
    OcThreads.net.execute {
        library.followed?.refreshPolicy()
        catalog.onStart()
    }
    // Re-check catalogue freshness every 30 minutes.
    Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "oc-catalog").apply { isDaemon = true }
    }.scheduleWithFixedDelay({ catalog.onStart() }, 30, 30, TimeUnit.MINUTES)
    podcast.stationCatalog = catalog
    val homeSettings = PersistedHomeSettings(StoreHomeSettings({ app.store }, app::libraryAccount), OcThreads.store)

    // A single thread, so location requests run one at a time.
    val locateLane = Executors.newSingleThreadExecutor { r ->
        Thread(r, "oc-locate").apply { isDaemon = true }
    }
    val locator = osLocatorFor(System.getProperty("os.name"), WmClass.idFor(System.getProperty("oc.dirs")), { tag, message -> OcLog.line(tag, message) })
    val location = DesktopLocationSource(
        locator = locator,
        useSetting = { homeSettings.get("nearby.use") },
        lane = locateLane,
        main = OcThreads.main,
        System::currentTimeMillis,
        OcLog::line,
    )
    val home = DesktopHome.live(
        settings = homeSettings,
        cache = StoreScreenCache({ app.store }),
        taste = StoreTasteSettings({ app.store }),
        rows = app::libraryAccount,
        online = { !app.serverDown() },
        signal = { app.signalTransport },
        stations = stationCatalogViews,
        rbFallback = SourceRbFallback(radioBrowserFeeds, stationCatalogService.reader) { station -> app.adoptStation(station) },
        followed = library.followed?.let { it::enabled },
        location = location,
    )
    location.launch()
    // Until this assignment, logo prefetch gets no Home state. The prefetch may run before this
    // point, because catalog.onStart is already queued.
    homeUiNow = { home.catalog.state }
    home.localFile = { id -> downloads.localFile(id) }

    // Local full-text search needs FTS5; without it the "On this computer" section stays hidden.
    val index = if (LocalIndex.fts5Available()) LocalIndex(dirs.data.resolve("search.db")) else null
    if (index == null) OcLog.line("OcSearch", "FTS5 is not in this SQLite; On this computer is hidden")
    val search = DesktopLocalSearch(
        index = index,
        podcasts = app::libraryAccount,
        stationPinned = app::isStationPinned,
        read = OcThreads.store,
        ui = OcThreads.main,
        log = { OcLog.line("OcSearch", it) },
    )
    if (index != null) {
        home.attachLocalSearch(search)
    }
    app.onSignedOut = search::onSignedOut

    val transcripts = buildDesktopTranscripts(
        localRoot = dirs.local,
        base = dirs.data,
        store = { app.store },
        account = { app.libraryAccount() },
        localFile = downloads::localFile,
        audio = { playback.playingId != null },
        fetch = downloadsApi,
        localMatches = home.localSearch,
        loadNatives = { Natives.load(dirs) },
        deviceIo = OcThreads.store,
        main = OcThreads.main,
        decode = OcThreads.transcribe,
        scheduler = { delayMs, task -> OcThreads.schedule(delayMs, task) },
        log = { OcLog.line("OcTranscripts", it) },
    ).also { built ->
        podcast.transcripts = built
        home.episode.recordFilter = built::allowsEpisode
        home.transcripts.recordFilter = built::allowsRecording
        // Chained after the search's own sign-out handler.
        val searchReset = app.onSignedOut
        // searchReset is read before app.onSignedOut is replaced, for the same reason. Calling
        // app.onSignedOut inside the new handler would call itself.
        app.onSignedOut = { account ->
            searchReset(account)
            built.onSignedOut(account)
        }
    }
    val you = DesktopYou(app = app, library = library.library, settings = DesktopSkipSettings(playback.skip))
    // Only the exact value "1" turns this on.
    val devPlayFirst = System.getenv("OC_DESKTOP_DEV_PLAY_FIRST") == "1"

    val capture = System.getenv("OC_DESKTOP_CAPTURE")?.takeIf { it.isNotBlank() }?.let(::File)
    val captureMs = System.getenv("OC_DESKTOP_CAPTURE_MS")?.toLongOrNull() ?: 8_000L
    val devEsc = System.getenv("OC_DESKTOP_DEV_ESC_SELFTEST") == "1"

    val back = DesktopOcBack()
    val history = DesktopHistory()
    // Clipboard writes run off the UI thread.
    val shortcuts = ShortcutsHandle(
        onCopy = { text ->
            OcThreads.auth.execute {
                // On failure only the exception class is logged, never the copied text.
                runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
                    .onFailure { OcLog.line("OcDesktop", "clipboard failed ${it.javaClass.simpleName}") }
            }
        },
    )
    val chromePlatform = ChromePlatform.of(System.getProperty("os.name"))
    val historyInput = HistoryInput(back, history, chromePlatform) { shortcuts.textFocus.active }
    // In headless mode the screen device is never queried. Any failure while asking for
    // translucency also counts as false.
    val translucency = if (GraphicsEnvironment.isHeadless()) false else runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice
            .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    }.getOrDefault(false)
    val chrome_flags = chromeFlags(chromePlatform, translucency)
    // An AtomicReference, so the window code can replace the preferences read at startup.
    val initialPrefs = AtomicReference(WindowPrefs.read(dirs.local))
    val panelSession_ = panelSession(System.getProperty("os.name")) { name -> System.getenv(name) }
    OcLog.line("OcPanel", "session=$panelSession_")
    val volume = DesktopVolume(
        initial = VolumePrefs.read(dirs.local),
        sink = VolumeGainSetter(engine),
        save = { prefs -> prefs.write(dirs.local) },
    )
    // 880 is the work-area height used when no display exists.
    val workHeightDp = if (GraphicsEnvironment.isHeadless()) 880 else GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
    val screenHeight = WindowPrefs.fixedHeight(workHeightDp)

    application {
        appWindows(playback, video, volume, desktopVideo, library, trayResume, recording, trayQuickNow, downloads, podcast, transcripts, notifier, strings, chromePlatform, artworkLoader, translucency, chrome_flags, initialPrefs, screenHeight, back, historyInput, shortcuts, dirs, panelSession_, openLatest, openRecordingsHook, home, videoWindow, videoResolver, devPlay, launchStart, gallery, locale, exitAfterMs, app, devPlayFirst, devEsc, capture, captureMs, siteOpener, you, recordFlow, history, engine)
    }
    // Orderly shutdown once the application loop has ended.
    if (recording != null) recording.close()
    // The application loop has returned here, so these steps run once windows are gone.
    podcast.poll.stop()
    notifier.get().close()
    downloads.close()
    transcripts.queue.close()
    app.quit()
    playback.close()
    engine.stop()
    OcThreads.shutdown()
    // The lock is released near the end, so a second launch cannot start while this one is still
    // shutting down.
    lock?.close()
    // The log is closed last, so every earlier shutdown step can still write to it.
    OcLog.close()
}

const val APP_NAME = "Tunewell"
