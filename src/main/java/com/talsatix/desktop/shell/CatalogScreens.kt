/*
 * Maps shared navigation screen keys to the shared composables on desktop. A caller can use hosts
 * to learn whether a key is drawn here, and Content draws it by passing stores taken from the home
 * object along with the ScreenCtx callbacks for push, back, tab switching and modifier. The
 * nullable constructor hosts decide several branches in both methods: a branch that needs a
 * missing host returns false in hosts and draws nothing in Content. Every screen here is given a
 * fixed Reachability.ONLINE instead of a live value.
 */
package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.talsatix.app.account.PreferencesScreen
import com.talsatix.app.book.BookFavourite
import com.talsatix.app.book.BookScreen
import com.talsatix.app.book.bookFavourite
import com.talsatix.app.browse.AudiobookHubScreen
import com.talsatix.app.browse.CountryScreen
import com.talsatix.app.browse.GenreScreen
import com.talsatix.app.browse.GenresScreen
import com.talsatix.app.browse.LocationsScreen
import com.talsatix.app.browse.NearbyScreen
import com.talsatix.app.browse.NetworkScreen
import com.talsatix.app.browse.PodcastHubScreen
import com.talsatix.app.browse.RadioScreen
import com.talsatix.app.collections.CollectionScreen
import com.talsatix.app.collections.CollectionsScreen
import com.talsatix.app.home.HomeScreen
import com.talsatix.app.home.LocalHomeSlots
import com.talsatix.app.library.LibrarySlots
import com.talsatix.app.library.LocalLibrarySlots
import com.talsatix.app.library.NoLibrarySlots
import com.talsatix.app.music.ArtistScreen
import com.talsatix.app.music.ChartsScreen
import com.talsatix.app.radioguide.RadioGuideScreen
import com.talsatix.app.search.LocalLocalSearch
import com.talsatix.app.search.ResultsScreen
import com.talsatix.app.search.SearchScreen
import com.talsatix.app.show.EpisodeScreen
import com.talsatix.app.show.ShowScreen
import com.talsatix.app.transcript.TranscriptScreen
import com.talsatix.app.tune.TuneSheet
import com.talsatix.app.ui.LibraryScreen
import com.talsatix.app.ui.YouActions
import com.talsatix.app.ui.YouScreen
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopLibrarySlots
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.home.DesktopHomeSlots
import com.talsatix.desktop.library.OpmlPickerLibrarySlots
import com.talsatix.desktop.record.RecordLibrarySlots
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.session.YouSignIn
import com.talsatix.desktop.session.joinHost
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.playback.LocalPlayback

/**
 * The catalogue screens of the shared nav graph on desktop: each screen gets its stores from
 * [DesktopHome] plus the [ScreenCtx] callbacks. Library, Episode, You and Preferences are only
 * hosted when their optional hosts are present.
 */
class CatalogScreens(
    internal val home: DesktopHome,
    private val lib: DesktopLibrary? = null,
    private val you: DesktopYou? = null,
    private val downloads: DesktopDownloads? = null,
    private val podcast: DesktopPodcast? = null,
    private val record: RecordFlow? = null,
) : DesktopScreens {
    // favourite state for the book screen; only available with a library
    var bookFavourite: BookFavourite? = lib?.let { l -> bookFavourite(l.library) }

    /**
     * Content has to agree with this answer, because its else branch draws nothing. In a when, the
     * first matching branch decides, so the library and account rules below only matter for keys
     * that no earlier branch has already matched.
     */
    override fun hosts(screen: Screen): Boolean = when (screen) {
        is Screen.PlayStation -> true
        Screen.Root(Tab.WAVES), Screen.Root(Tab.SEARCH), Screen.Root(Tab.RADIO),
        Screen.Root(Tab.PODCASTS) -> true
        is Screen.Results -> true
        Screen.Collections, is Screen.Collection -> true
        is Screen.Book, is Screen.Artist, is Screen.Transcript -> true
        is Screen.Show -> true
        is Screen.Network -> true
        Screen.Charts, Screen.RadioGuide -> true
        Screen.Surf, Screen.Nearby -> true
        // these need the desktop library store
        is Screen.Episode, Screen.Root(Tab.LIBRARY) -> lib != null
        // the You tab and Preferences need the account host
        Screen.Root(Tab.YOU), Screen.Preferences -> you != null
        Screen.PodcastHub, Screen.Root(Tab.PODCASTS), Screen.AudiobookHub, Screen.Radio,
        Screen.Root(Tab.RADIO), Screen.Genres, Screen.Locations, is Screen.Genre, is Screen.Country -> true
        else -> false
    }

    /**
     * Each branch uses only the key and ctx. Screens that take no fields are matched by equality,
     * and screens with fields are matched by type so their slug, query or ids can be read.
     */
    @Composable
    override fun Content(screen: Screen, ctx: ScreenCtx) {
        when (screen) {
            Screen.Root(Tab.WAVES) -> {
                // Keyed on home and lib, so the slots are rebuilt only when one of those changes.
                // When lib is null, the slots get a null library.
                val slots = remember(home, lib) { DesktopHomeSlots(home, lib?.library) { ctx.tab(Tab.LIBRARY) } }
                // The home slots are provided around both the home screen and the tune sheet, so
                // both read the same instance.
                CompositionLocalProvider(LocalHomeSlots provides slots) {
                    HomeScreen(
                        store = home.catalog,
                        clock = null,
                        reachability = Reachability.ONLINE,
                        onSurf = { ctx.push(Screen.Surf) },
                        onTune = { home.tune.open("HOME", home.catalog.currentWave, home.catalog.currentMedia) },
                        modifier = ctx.modifier,
                        onPush = ctx.push,
                        goLibrary = { ctx.tab(Tab.LIBRARY) },
                        // only the Hero, Chart and Shelf blocks are shown on desktop
                        blockFilter = { it is HomeBlock.Hero || it is HomeBlock.Chart || it is HomeBlock.Shelf },
                        onOpenArtist = home.artist::open,
                    )
                    // The tune sheet is opened by the onTune callback above from the current wave
                    // and media, and its own action pushes Surf.
                    TuneSheet(home.tune) { ctx.push(Screen.Surf) }
                }
            }
            Screen.Nearby -> NearbyScreen(home.nearby, Reachability.ONLINE, ctx.push, ctx.modifier)

            Screen.Root(Tab.SEARCH) -> {
                // Keyed on Unit, so load runs once each time the Search root enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) { home.search.load() }
                // Search binds the desktop local search index
                CompositionLocalProvider(LocalLocalSearch provides home.localSearch) {
                    // Submitting a query q pushes a Results key built from q and the current
                    // search scope. That key is then handled by the Results branch below.
                    SearchScreen(
                        store = home.search,
                        focusRequester = ctx.searchFocus,
                        onSubmit = { q -> ctx.push(Screen.Results(q, ctx.searchScope)) },
                        onPush = ctx.push,
                        modifier = ctx.modifier,
                        scope = ctx.searchScope,
                    )
                }
            }

            // the query and tab from the screen key select the results controller
            is Screen.Results -> {
                // The submit reference lets the results screen run new queries through the same
                // search store.
                ResultsScreen(home.search.resultsFor(screen.query, screen.tab), home.search::submit, ctx.push, ctx.modifier)
            }

            // The collections hub and single collection use two different stores: collectionsHub
            // for the hub and collection for one slug.
            Screen.Collections -> CollectionsScreen(home.collectionsHub, Reachability.ONLINE, ctx.push, ctx.modifier)
            is Screen.Collection -> CollectionScreen(home.collection, screen.slug, Reachability.ONLINE, ctx.push, ctx.modifier)

            // the hubs' search action opens Search in the matching scope
            Screen.AudiobookHub -> AudiobookHubScreen(home.browse, Reachability.ONLINE, ctx.push, { ctx.openSearchIn(SearchTab.ALL) }, ctx.modifier)
            // Genres, Genre, Locations, Country, Network and the hubs all share home.browse. Only
            // the slug, id or name taken from the key changes between them.
            Screen.Genres -> GenresScreen(home.browse, Reachability.ONLINE, ctx.push, ctx.modifier)
            is Screen.Genre -> GenreScreen(home.browse, screen.slug, Reachability.ONLINE, ctx.push, ctx.modifier)
            Screen.Locations -> LocationsScreen(home.browse, Reachability.ONLINE, ctx.push, ctx.modifier)
            is Screen.Country -> CountryScreen(home.browse, screen.id, screen.name, Reachability.ONLINE, ctx.push, ctx.modifier)
            // The Podcasts tab root and the PodcastHub key draw the same screen. lib?.latest is
            // passed as null when there is no library host.
            Screen.PodcastHub, Screen.Root(Tab.PODCASTS) -> PodcastHubScreen(home.browse, Reachability.ONLINE, ctx.push, { ctx.openSearchIn(SearchTab.PODCAST) }, ctx.modifier, lib?.latest)
            // The Radio tab root and the Radio key also share one screen, and its search action
            // opens Search scoped to radio.
            Screen.Radio, Screen.Root(Tab.RADIO) -> RadioScreen(home.browse, Reachability.ONLINE, ctx.push, { ctx.openSearchIn(SearchTab.RADIO) }, ctx.modifier)
            is Screen.Book -> BookScreen(home.book, bookFavourite, screen.slug, Reachability.ONLINE, ctx.modifier)
            is Screen.Artist -> ArtistScreen(home.artist, screen.slug, screen.song, Reachability.ONLINE, ctx.push, ctx.modifier)
            is Screen.Transcript -> TranscriptScreen(home.transcripts, screen.podcastSlug, screen.episodeSlug, ctx.modifier)
            // leaving Surf for the player closes Surf first
            Screen.Surf -> DesktopSurfHost(home, ctx.back, ctx.modifier) {
                // DesktopSurfHost also receives ctx.back as its plain back action. This lambda is
                // only the path to the player.
                ctx.back()
                ctx.openPlayer()
            }
            // Charts and RadioGuide are drawn without any key fields, and RadioGuide gets no push
            // callback, so its screen receives no way to navigate.
            Screen.Charts -> ChartsScreen(home.charts, Reachability.ONLINE, ctx.push, ctx.modifier)
            Screen.RadioGuide -> RadioGuideScreen(home.radioGuide, Reachability.ONLINE, ctx.modifier)
            is Screen.Network -> NetworkScreen(home.browse, screen.slug, Reachability.ONLINE, ctx.push, ctx.modifier)

            is Screen.Show -> ShowScreen(home.show, lib?.library, screen.slug, Reachability.ONLINE, ctx.push, ctx.modifier, lib?.saved)
            is Screen.Episode -> lib?.let { l ->
                EpisodeScreen(home.episode, screen.podcastSlug, screen.episodeSlug, Reachability.ONLINE, ctx.push, l.saved, home.jumpBack, home.transcripts, l.progress, l.io, l.main, home.schedule, ctx.modifier)
            }

            // With no library host the let yields null and nothing is drawn. This matches hosts
            // returning false for this key.
            Screen.Root(Tab.LIBRARY) -> lib?.let { LibraryTab(it, ctx) }

            Screen.Root(Tab.YOU) -> you?.let { YouTab(it, ctx) }
            // The preferences screen reads its store from the account host's app. It receives an
            // extra content block only when a podcast host exists.
            Screen.Preferences -> you?.let { y ->
                PreferencesScreen(y.app.preferences, Reachability.ONLINE, ctx.modifier,
                    // the podcast host adds its switch rows to the preferences
                    podcast?.let { p -> @Composable {
                        // The transcript controls and the personal feed are both optional. Either
                        // one is passed as null when its transcripts object or library host is
                        // missing.
                        PodcastSwitchRows(p.notify, p.auto, p.opml, p.transcripts?.controls, p.feedStatus, p.stationCatalog, lib?.latest?.personal)
                    } })
            }
            else -> {}
        }
    }

    /**
     * The Library tab host: provides the library slots (downloads, recording, OPML picker) and
     * plays items through the current playback port.
     */
    @Composable
    private fun LibraryTab(l: DesktopLibrary, ctx: ScreenCtx) {
        // may be null, then play actions do nothing
        val playback = LocalPlayback.current
        // Downloads and record are constructor values, so this builds the slot chain once for each
        // time the tab enters composition.
        val slots = remember(downloads, record) {
            // downloads slots (or none), wrapped by the recording slots when present, then by the OPML picker
            val base: LibrarySlots = downloads?.let { DesktopLibrarySlots(it) } ?: NoLibrarySlots
            // Example: with both downloads and record present, the result is
            // OpmlPicker(Record(DesktopLibrarySlots(downloads))). With neither, it is
            // OpmlPicker(NoLibrarySlots).
            OpmlPickerLibrarySlots(record?.let { RecordLibrarySlots(base, it) } ?: base)
        }
        // The provided slots reach every library composable below through LocalLibrarySlots, not
        // through parameters.
        CompositionLocalProvider(LocalLibrarySlots provides slots) {
            // The join host comes from the account app and is null when there is no You host.
            LibraryScreen(
                l.library, l.latest, l.saved, home.jumpBack, home.schedule,
                ctx.push,
                { item -> playback?.playNow(item) },
                {},
                ctx.modifier,
                you?.app?.joinHost(),
            )
        }
    }

    /**
     * The You tab host: wires the account and sign-in actions of [DesktopYou.app] into the
     * shared You screen.
     */
    @Composable
    private fun YouTab(y: DesktopYou, ctx: ScreenCtx) {
        // May be null, and then the open-site action does nothing.
        val site = LocalSiteOpener.current
        val app = y.app
        // Keyed on app and site, so the action set is rebuilt only when the account app or the
        // site opener changes. The two sign-out lambdas differ only in the flag they pass to
        // signOut.
        val actions = remember(app, site) {
            YouActions(
                StartSignInAction(app),
                CancelSignInAction(app),
                { app.signOut(false) },
                { site?.open(it) },
                { app.signOut(true) },
                ConfirmOtherAccountAction(app),
                { app.auth.dismissConfirm() },
                home.catalog::refresh,
            )
        }
        // Runs once each time the You tab enters composition, not on every recomposition.
        LaunchedEffect(Unit) { invalidateLibrary(y) }
        // onOpenLibrary is null without a library host, which matches hosts refusing the Library
        // tab in that case. Log lines go to standard output through println.
        YouScreen(
            state = app.auth.ui,
            actions = actions,
            library = y.library,
            onOpenLibrary = if (lib != null) ({ ctx.tab(Tab.LIBRARY) }) else null,
            modifier = ctx.modifier,
            onPush = ctx.push,
            upNext = podcast?.autoUpNext,
            skip = y.skip,
            signIn = { YouSignIn(app) },
            onLog = ::println,
        )
    }
}
