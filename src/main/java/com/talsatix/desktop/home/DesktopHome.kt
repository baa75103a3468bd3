package com.talsatix.desktop.home

import com.talsatix.app.book.BookController
import com.talsatix.app.browse.BrowseController
import com.talsatix.app.browse.NoLocalCountry
import com.talsatix.app.browse.NoLocalGenre
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.home.CatalogController
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.music.ArtistController
import com.talsatix.app.music.ChartsController
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.nearby.NoLocalNearby
import com.talsatix.app.player.JumpBack
import com.talsatix.app.player.NowInfo
import com.talsatix.app.radioguide.RadioGuideController
import com.talsatix.app.search.LocalCatalogViews
import com.talsatix.app.search.NoLocalStations
import com.talsatix.app.search.NoRbFallback
import com.talsatix.app.search.RbFallback
import com.talsatix.app.search.SearchController
import com.talsatix.app.show.EpisodeController
import com.talsatix.app.show.ShowController
import com.talsatix.app.station.StationOpener
import com.talsatix.app.surf.SurfController
import com.talsatix.app.surf.SurfMemoryStore
import com.talsatix.app.taste.AccountWave
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.taste.TasteSettings
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.tune.TuneController
import com.talsatix.desktop.location.DesktopLocationSource
import com.talsatix.desktop.platform.AnonymousCredentials
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.OffMainTransport
import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.desktop.session.SystemStoreClock
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.waveform.WaveformSource
import com.talsatix.shared.collections.CollectionPage
import com.talsatix.shared.collections.CollectionsHub
import com.talsatix.shared.collections.collectionKey
import com.talsatix.shared.collections.collectionPageRequest
import com.talsatix.shared.collections.collectionsHubRequest
import com.talsatix.shared.collections.parseCollectionPage
import com.talsatix.shared.collections.parseCollectionsHub
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.surf.WarmSkip
import com.talsatix.shared.sync.HttpSyncTransport
import com.talsatix.shared.sync.Origins
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.RefusedRequest
import com.talsatix.shared.sync.SyncTransport

import java.io.File
import java.util.concurrent.Executor

import javax.swing.Timer

import kotlin.random.Random

/**
 * The desktop home controllers, built once over the store and shared by every
 * surface that needs them.
 *
 * [transport] serves the read pipelines (catalog / nearby / station-open /
 * now-playing). [live] builds it as the anonymous HTTP transport to the fixed
 * origin, wrapped off the main thread; a test injects a transport instead.
 */
class DesktopHome(
    private val transport: SyncTransport,
    nowMs: () -> Long = { System.currentTimeMillis() },
    io: Executor = OcThreads.store,
    net: Executor = OcThreads.net,
    main: Executor = OcThreads.main,
    /** What-Now / home-collections settings. */
    val settings: HomeSettings = MemoryHomeSettings(),
    /** What-Now's last-good record. */
    val cache: ScreenCache = MemoryScreenCache(nowMs),
    /**
     * The taste settings the surf memory and the taste repository persist
     * through. Defaults to an in-memory store.
     */
    tasteSettings: TasteSettings = MemoryTasteSettings(),
    /** The account Surf, the signal sender and the account wave act for, per call. */
    private val surfAccount: () -> AccountId = { DesktopAccount.ANONYMOUS },
    /**
     * Whether Surf can reach the network; drives the reachability answers and
     * the offline warm skip.
     */
    private val surfOnline: () -> Boolean = { true },
    /** The clock the surf controller's memory runs against. */
    private val surfClock: StoreClock = SystemStoreClock,
    /** Where signals and the account wave are sent. Defaults to [transport]. */
    private val signalTransport: () -> SyncTransport = { transport },
    /**
     * The local catalog views behind nearby, search, country and genre.
     * Null keeps the locally-empty defaults.
     */
    private val localCatalog: LocalCatalogViews? = null,
    /** The Radio Browser fallback for text search. */
    private val rbFallback: RbFallback = NoRbFallback,
    /** The personal page for a show id, handed to [show]. Null keeps it absent. */
    private val personalPage: ((String) -> ShowPage)? = null,
    /**
     * The location source, or null when there is none. When present, a fix
     * refreshes [nearby].
     */
    val location: DesktopLocationSource? = null,
    private val log: (String, String) -> Unit = OcLog::line,
) {
    /** The Surf memory store, loaded on first use. */
    val surfMemory: SurfMemoryStore by lazy {
        // Loading happens as part of the first access. Callers see a store whose load() has
        // already been invoked.
        SurfMemoryStore(tasteSettings, store = io, nowMs = nowMs, log)
            .also { it.load() }
    }

    /** The one shared listener-taste repository, loaded on first use. */
    val tastes: TasteRepository by lazy {
        // There is one repository shared by catalog, surf and tune, so taste changes made through
        // one are seen by the others.
        TasteRepository(tasteSettings, store = io, log).also { it.load() }
    }

    // Constructing the catalog reads surfMemory and tastes, so both lazy stores are built and
    // loaded here during DesktopHome construction, not on a later first use. They must stay
    // declared above this line.
    val catalog: CatalogController = CatalogController(
        cache, settings, transport, io = io, net = net, main = main,
        nowMs = nowMs, log = log, surfMemory = surfMemory, tastes = tastes,
    )

    /**
     * Nearby over the [location] seam, or no location when it is absent. A
     * fresh fix refreshes Nearby.
     */
    val nearby: NearbyController = NearbyController(
        cache, settings, location ?: NoLocationSource, transport,
        io = io, net = net, main = main, nowMs = nowMs, log = log,
        local = localCatalog?.nearby ?: NoLocalNearby,
    ).also { controller ->
        location?.bind { controller.refresh() }
    }

    // Station opening is built through a factory, not a constructor, over the same cache and
    // transport.
    val opener: StationOpener = StationOpener.create(
        cache, transport, io = io, net = net, main = main, nowMs = nowMs, log = log,
    )

    /** Search always reports the network as reachable. */
    val search: SearchController = SearchController(
        transport, MemoryRecent(), store = io, net = net, main = main,
        schedule = swingSchedule, reachability = { Reachability.ONLINE },
        nowMs = nowMs, log = log,
        local = localCatalog?.search ?: NoLocalStations,
        rbFallback = rbFallback,
    )
    // Country and genre each fall back to their own locally-empty default when no local catalog is
    // given.
    val browse: BrowseController = BrowseController(
        cache, transport, io = io, net = net, main = main,
        nowMs = nowMs, log = log,
        countryLocal = localCatalog?.country ?: NoLocalCountry,
        genreLocal = localCatalog?.genre ?: NoLocalGenre,
    )
    /** The Collections hub, read through under one fixed key. */
    val collectionsHub: DetailRead<CollectionsHub> = DetailRead(
        "OcCollections", "HUB", cache, transport, io, net, main, nowMs, log,
        keyFor = { "collections.hub" },
        requestFor = { _, etag -> collectionsHubRequest(etag) },
        parse = { body -> parseCollectionsHub(body, "https://stream-origin.example") },
        itemCount = { it.cards.size },
    )
    /** One collection's page. */
    val collection: DetailRead<CollectionPage> = DetailRead(
        "OcCollections", "ITEM", cache, transport, io, net, main, nowMs, log,
        keyFor = { collectionKey(it) },
        requestFor = { id, etag -> collectionPageRequest(id, etag) },
        parse = { body -> parseCollectionPage(body, "https://stream-origin.example") },
        itemCount = { it.items.size },
    )
    val show: ShowController = ShowController(
        cache, transport, io = io, net = net, main = main,
        nowMs = nowMs, log = log, personal = personalPage,
    )
    // onRecord is left unset here; attachLocalSearch fills it in later.
    val episode: EpisodeController = EpisodeController(
        cache, transport, io = io, net = net, main = main,
        nowMs = nowMs, log = log,
    )
    // The local lookup always answers null here, so book reads have no local source.
    val book: BookController = BookController(
        cache, local = { null }, transport,
        io = io, net = net, main = main,
        nowMs = nowMs, log = log,
    )
    // Transcripts get no transport or net executor, only the store executor.
    val transcripts: TranscriptController = TranscriptController(
        cache, store = io, main = main, nowMs = nowMs, log = log,
    )

    val artist: ArtistController = ArtistController(
        cache, transport, io = io, net = net, main = main, nowMs = nowMs, log = log,
    )

    /**
     * The shared [SignalSender], sent over [signalTransport]. Lazy: a shell
     * that never surfs or tunes never builds it.
     */
    private val signals: SignalSender by lazy {
        // signalTransport() is called once, when signals is first touched, and the result is kept.
        // Later changes to what the lambda returns do not reach an existing sender. The account
        // and reachability lambdas, by contrast, are passed through and read per call.
        SignalSender(
            signalTransport(),
            io, net,
            surfAccount,
            {
                // This is evaluated each time it is asked, so a change in surfOnline shows up on
                // the next signal without rebuilding the sender.
                if (surfOnline()) Reachability.ONLINE else Reachability.DOWN
            },
            nowMs,
            Random.Default,
            log,
        )
    }

    /**
     * The desktop Surf controller over the shared [tastes], [signals] and
     * [surfMemory]. Offline, it warm-skips with [WarmSkip.OFFLINE].
     * Lazy: a shell that never surfs never opens surf memory.
     */
    val surf: SurfController by lazy {
        // Touching surf also builds signals, and through it reads signalTransport(). Sweep answers
        // null while online, so no warm skip happens, and WarmSkip.OFFLINE otherwise.
        SurfController(
            cache, settings, transport, io = io, net = net, main = main,
            nowMs = nowMs, log = log,
            tastes = tastes,
            signals = signals, memoryClock = surfClock,
            reachability = surfOnline, memoryStore = surfMemory,
            sweep = {
                if (surfOnline()) null else WarmSkip.OFFLINE
            },
        )
    }

    /** The keyed-wave fetch for the current account, over [signalTransport]. */
    private val accountWave: AccountWave by lazy {
        // Like signals, this captures signalTransport() once, at first use. That first use is the
        // first tuner launch, because only onLaunch below reaches it.
        AccountWave(
            signalTransport(), io = io, net = net, main = main,
            account = surfAccount,
            reachability = {
                if (surfOnline()) Reachability.ONLINE else Reachability.DOWN
            },
            nowMs = nowMs,
        )
    }

    /**
     * The Tuner controller: a launch fetches the keyed wave through
     * [accountWave], and a chosen wave is mirrored into the [catalog].
     */
    val tune: TuneController by lazy {
        // onWave writes wave and media into the shared catalog, so a chosen wave changes what the
        // catalog reads next. wave is set before media.
        TuneController(
            repository = tastes,
            transport = transport,
            net = net,
            main = main,
            nowMs = nowMs,
            log = log,
            onLaunch = { seed, done ->
                accountWave.put(seed, done)
            },
            onWave = { seed ->
                catalog.wave = seed.id
                catalog.media = seed.media
            },
        )
    }

    val charts: ChartsController =
        ChartsController(cache, transport, io, net, main, nowMs, log)

    val radioGuide: RadioGuideController =
        RadioGuideController(cache, transport, io = io, net = net, main = main, nowMs = nowMs, log = log)

    /** The local archive search, set by [attachLocalSearch]. Null until then. */
    var localSearch: DesktopLocalSearch? = null
        // Only attachLocalSearch can set this, so it stays null until that call.
        private set

    /** Attaches the local archive search and routes episode and transcript records into it. */
    fun attachLocalSearch(search: DesktopLocalSearch) {
        // localSearch is set before the hooks, so a record routed in right after attaching finds
        // it already visible.
        localSearch = search
        // Each call replaces the previous handler, so attaching a second search routes records
        // only to the latest one.
        episode.onRecord = { record -> search.miss(record) }
        // Transcripts feed the same search as episodes. Both handlers are set together so they
        // always point at one instance.
        transcripts.onRecord = { record -> search.miss(record) }
    }

    /** Now playing over the shared cache and transport, on the swing clock. */
    val nowInfo: NowInfo = NowInfo.create(
        cache, transport, io = io, net = net, main = main,
        schedule = swingSchedule, nowMs = nowMs, log = log,
    )

    /** Resolves an id to a local file, if one is mounted. */
    @Volatile var localFile: ((String) -> File?)? = null

    /**
     * The waveform strip: a mounted local file first, else the origin fetch.
     * Fetch work hops onto the engine executor.
     */
    val waveform: WaveformSource =
        WaveformSource(
            transport, cache,
            localFile = { name -> localFile?.invoke(name) },
            localPossible = { localFile != null },
            net = net,
            engine = { task ->
                // A rejected hop is dropped rather than thrown to the caller.
                runCatching { OcThreads.engine.execute(task) }
            },
            main = main,
            log = { msg -> log("OcWaveform", msg) },
        )

    /** Jump-back coalescing on the swing clock with a monotonic millisecond read. */
    val jumpBack: JumpBack = JumpBack(
        nowMonotonicMs = { System.nanoTime() / 1_000_000 },
        schedule = swingSchedule,
        log = { msg -> log("OcNowPlaying", msg) },
    )

    /** The scheduling seam as a one-shot swing timer; the cancel handle is dropped. */
    var schedule: (Long, () -> Unit) -> Unit = { ms, task ->
        swingSchedule(ms, Runnable { task() })
    }

    // swingSchedule lives in the companion, which is initialised before any instance. That way
    // search, nowInfo, jumpBack and schedule above can take it during construction. A
    // javax.swing.Timer runs its task on the Swing event thread, and stopping it before it fires
    // means the task never runs.
    companion object {
        /** The shell's own swing timer as a [schedule] adapter: one-shot,
         *  cancel stops it. */
        private val swingSchedule: (Long, Runnable) -> () -> Unit = { ms, task ->
            val timer = Timer(ms.toInt()) { task.run() }
            timer.isRepeats = false
            timer.start()
            val live = timer
            val cancel = { live.stop(); Unit }
            cancel
        }

        /**
         * Builds the home over the anonymous transport to the fixed origin
         * (see [anonymousTransport]), wrapped off the main thread. Signals go
         * over [signalTransport] when given, else over the same transport.
         */
        fun live(
            settings: HomeSettings = MemoryHomeSettings(),
            cache: ScreenCache? = null,
            tasteSettings: TasteSettings = MemoryTasteSettings(),
            surfAccount: () -> AccountId = { DesktopAccount.ANONYMOUS },
            surfOnline: () -> Boolean = { true },
            signalTransport: (() -> SyncTransport)? = null,
            localCatalog: LocalCatalogViews? = null,
            rbFallback: RbFallback = NoRbFallback,
            personalPage: ((String) -> ShowPage)? = null,
            location: DesktopLocationSource? = null,
        ): DesktopHome {
            // Every read pipeline gets this one wrapped transport, so HTTP work is kept off the
            // main thread.
            val transport = OffMainTransport(
                anonymousTransport("https://stream-origin.example"),
            )
            // Without an explicit signal transport, signals and the account wave share the same
            // off-main transport as the read pipelines.
            val signals = signalTransport ?: { transport }
            // ScreenCache is non-null in the constructor, so a null cache cannot be passed
            // through. The null branch leaves the argument out so the default MemoryScreenCache
            // over the default clock is used instead.
            return when {
                cache == null -> DesktopHome(
                    transport,
                    settings = settings,
                    tasteSettings = tasteSettings,
                    surfAccount = surfAccount,
                    surfOnline = surfOnline,
                    signalTransport = signals,
                    localCatalog = localCatalog,
                    rbFallback = rbFallback,
                    personalPage = personalPage,
                    location = location,
                )
                else -> DesktopHome(
                    transport,
                    settings = settings,
                    cache = cache,
                    tasteSettings = tasteSettings,
                    surfAccount = surfAccount,
                    surfOnline = surfOnline,
                    signalTransport = signals,
                    localCatalog = localCatalog,
                    rbFallback = rbFallback,
                    personalPage = personalPage,
                    location = location,
                )
            }
        }

        /**
         * The anonymous transport: unsigned HTTP to the fixed origin with the
         * anonymous credentials and the desktop user agent.
         */
        internal fun anonymousTransport(origin: String): SyncTransport {
            // Only the app's own fixed origins are allowed; anything else is refused.
            if (origin.removePrefix("https://") !in Origins.HOSTS) {
                // live() and main hand in fixed origins, so they never hit this throw; any other
                // caller with a different origin does.
                throw RefusedRequest("origin")
            }
            // Requests carry the anonymous credentials and the desktop user agent, with no account
            // signing.
            return HttpSyncTransport(origin, AnonymousCredentials, DesktopLibrary.apiUserAgent())
        }
    }
}
