/*
 * Drives sign-in, sign-out, revocation, account switching, sync and quit through DesktopApp
 * against StubServer and a browser script. Each app gets its own folders under the JUnit temp dir
 * but shares the three session lanes, the main executor and the server with the other apps of the
 * test. The browser hook runs stubs/browser with the sign-in URL, and `choice` tells it which
 * account to pick or to deny. onSyncRunning counts finished sync runs per app, which signIn waits
 * on so later steps see a synced store. After each test, stop shuts the executors down and waits
 * before the server closes.
 */
package com.talsatix.desktop.session

import com.talsatix.app.direct
import com.talsatix.app.library.SavedController
import com.talsatix.desktop.ListeningApplier
import com.talsatix.desktop.auth.BrowserOpener
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.library.OpmlExport
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.seal.KeySource
import com.talsatix.desktop.seal.KeyringReason
import com.talsatix.desktop.seal.MemoryKeySource
import com.talsatix.desktop.seal.NoKeySource
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.shared.auth.TokenRead
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.sources.personalFeedId
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.db.Source_feed
import com.talsatix.shared.sync.ListeningApply
import com.talsatix.shared.sync.ListeningPart
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.auth.Note
import com.talsatix.ui.strings.DesktopOcStrings
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The account jobs through DesktopApp, the stand-in server and the stand-in browser. */
class DesktopAppSessionTest {
    @TempDir lateinit var tmp: Path
    private val stub = StubServer(origin = true)
    /**
     * Single-thread executors, so each lane runs its jobs one after another.
     */
    private val lanes = object : SessionLanes {
        override val auth: ExecutorService = Executors.newSingleThreadExecutor()
        override val sync: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        override val signin: ExecutorService = Executors.newSingleThreadExecutor()
    }
    private val main = Executors.newSingleThreadExecutor()
    private val runs = ConcurrentHashMap<DesktopApp, AtomicInteger>()

    /** What the browser's user picks on the sign-in page: an account id, or "deny". */
    @Volatile private var choice: String? = null
    /**
     * Starts the script with the sign-in URL and reports success only when it exits with 0.
     */
    private val browser = BrowserOpener { url ->
        val pb = ProcessBuilder("stubs/browser", url).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // Without a choice the variable is not set, which leaves the pick to the script.
        choice?.let { pb.environment()["OC_BROWSER_CHOICE"] = it }
        pb.start().waitFor() == 0
    }

    @AfterTest
    fun stop() {
        // The lanes finish what they run (a sync may still write the store) before the folder goes.
        listOf(lanes.auth, lanes.sync, lanes.signin, main).onEach { it.shutdownNow() }
            .forEach { assertTrue(it.awaitTermination(20, TimeUnit.SECONDS)) }
        stub.close()
    }

    /**
     * Each name gets its own data, cache and log folders, so two names act as two computers; a
     * false from onSyncRunning marks a run that ended and bumps that app's counter.
     */
    private fun app(name: String, keySource: KeySource = MemoryKeySource(), opener: BrowserOpener = browser, budgetMs: Long = 3000) =
        DesktopApp(
            dirs = AppDirs(tmp.resolve(name), tmp.resolve("$name-cache"), tmp.resolve("$name-logs")),
            strings = DesktopOcStrings.load("en"), locale = "en", keySource = keySource, opener = opener,
            log = { _, _ -> }, main = main, quitBudgetMs = budgetMs, fingerprint = { 0 }, lanes = lanes,
        ).also { app -> app.onSyncRunning = { if (!it) runs.getOrPut(app) { AtomicInteger() }.incrementAndGet() } }

    /** Signs in through the browser and waits for the first sync run after it. */
    private fun signIn(app: DesktopApp): AccountId {
        app.startSignIn()
        awaitTrue { app.auth.ui.session is SessionState.SignedIn }
        // Waits for a finished sync after sign-in, so the store holds the account's synced state
        // before the test goes on.
        awaitTrue { (runs[app]?.get() ?: 0) > 0 }
        return app.libraryAccount()
    }

    /**
     * Builds the strip from the auth state, the sign-in stage and what kept() returns, as the
     * header shows it.
     */
    private fun strip(app: DesktopApp) = StripModel.of(app.auth.ui, app.signInUi.stage, app.kept())

    /**
     * Fails with a ClassCastException if no token is stored.
     */
    private fun token(app: DesktopApp) = (app.tokens.read() as TokenRead.Present).token.reveal()

    @Test
    fun signsInThroughTheBrowserSealsTheTokenAndShowsTheAccount() {
        val key = MemoryKeySource()
        val app = app("a", key)
        assertEquals(AccountId("acct-alice"), signIn(app))
        assertEquals(HeaderAccount.SignedIn("Alice Example", "A", untilQuit = false), headerOf(strip(app)))
        // ISO_8859_1 maps each byte to one char, so the search below looks for the plain token
        // among the raw bytes.
        val sealed = Files.readAllBytes(tmp.resolve("a/auth/token.sealed")).toString(Charsets.ISO_8859_1)
        assertFalse(token(app) in sealed)
        // Another start on the same folder opens the sealed token and the server still knows it.
        val again = app("a", key)
        // A second app on folder a with the same key source must open the sealed token and get the
        // account back from the server.
        again.auth.refresh()
        awaitTrue { (again.auth.ui.session as? SessionState.SignedIn)?.account?.displayName == "Alice Example" }
        // A kept device stays known to the server after quit.
        assertNull(app.quit())
    }

    @Test
    fun aCancelledAndARefusedSignInLeaveTheDeviceSignedOut() {
        // The opener answers true without running anything, so the flow stays waiting until it is
        // cancelled.
        val waiting = app("a", opener = { true })
        waiting.startSignIn()
        awaitTrue { waiting.tokens.flow() != null }
        // Cancelling clears the pending flow and returns the stage to Idle.
        waiting.cancelSignIn()
        awaitTrue { waiting.tokens.flow() == null }
        assertEquals(SignInStage.Idle, waiting.signInUi.stage)

        // From here the browser script refuses the sign-in.
        choice = "deny"
        val refused = app("b")
        refused.startSignIn()
        awaitTrue { refused.signInUi.stage == SignInStage.Idle && refused.tokens.flow() == null }
        assertEquals(TokenRead.None, refused.tokens.read())
        // A refusal ends signed out with no token stored, no message and a hidden strip.
        assertNull(refused.auth.ui.message)
        assertEquals(StripKind.HIDDEN, strip(refused).kind)
    }

    @Test
    fun signingOutWithUnsentChangesAsksFirstThenWipesAndRevokes() {
        val app = app("a")
        val signedOut = LinkedBlockingQueue<AccountId>()
        app.onSignedOut = { signedOut += it }
        val account = signIn(app)
        val sent = token(app)
        // An unsent change makes the first sign-out ask instead of going ahead.
        app.store.putLibraryRow(account, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "morning-wave", "Morning Wave"))
        // With false, sign-out stops at the Confirm.SignOut prompt and the session stays SignedIn.
        app.signOut(false)
        awaitTrue { app.auth.ui.confirm == Confirm.SignOut }
        assertEquals(StripKind.UNSENT, strip(app).kind)
        assertIs<SessionState.SignedIn>(app.auth.ui.session)

        // With true, sign-out goes ahead: the device becomes SessionState.Device, onSignedOut gets
        // the account, and its rows and unsent changes are wiped.
        app.signOut(true)
        awaitTrue { app.auth.ui.session == SessionState.Device }
        assertEquals(account, signedOut.poll(5, TimeUnit.SECONDS))
        assertEquals(0L, app.store.unsentCount(account))
        assertTrue(app.store.libraryRows(account, LibraryList.SUBSCRIPTION).isEmpty())
        // The token sent before now gets 401 from the server, so sign-out also revoked it there.
        assertEquals(401, stub.status("GET", "/v1/auth/session", sent))
    }

    @Test
    fun aRevokedSessionAndASignInToAnotherAccountAskBeforeSwitching() {
        val app = app("a")
        val alice = signIn(app)
        app.store.putLibraryRow(alice, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "morning-wave", "Morning Wave"))
        // Revokes the token at the server directly, so the app learns of it only on refresh.
        assertEquals(204, stub.status("POST", "/v1/auth/revoke", token(app)))
        app.auth.refresh()
        awaitTrue { app.auth.ui.session == SessionState.SignedOut(SignedOutReason.REVOKED) }
        assertEquals(StripKind.REVOKED, strip(app).kind)

        // The next sign-in comes back as another account, which has to be confirmed before the
        // switch.
        choice = "acct-bo"
        app.startSignIn()
        awaitTrue { app.auth.ui.confirm != null }
        assertEquals(Confirm.OtherAccount(Note("auth:otherAccount", "Bo Sample")), app.auth.ui.confirm)
        // Confirming switches to acct-bo and wipes Alice's rows.
        app.confirmOtherAccount(true)
        awaitTrue { (app.auth.ui.session as? SessionState.SignedIn)?.account?.account == AccountId("acct-bo") }
        assertTrue(app.store.libraryRows(alice, LibraryList.SUBSCRIPTION).isEmpty())
    }

    @Test
    fun syncCarriesAChangeAndAListeningPartBetweenTwoComputers() {
        val a = app("a")
        val b = app("b")
        val account = signIn(a)
        // Both apps sign in as the same account, like two computers.
        assertEquals(account, signIn(b))
        val heard = LinkedBlockingQueue<Set<ListeningPart>>()
        b.onListening = { _, parts -> heard += parts }
        val feed = "https://castsite.example/feeds/night-stories.xml"
        a.store.putLibraryRow(account, LibraryList.SUBSCRIPTION, LibraryRow("s1", RecordKind.SHOW, "morning-wave", "Morning Wave"))
        // A personal feed is stored both as a source feed and as a library row keyed by
        // personalFeedId of its URL.
        a.store.putSourceFeed(Source_feed(account.value, feed, personalFeedId(feed), 0L))
        a.store.putLibraryRow(account, LibraryList.SUBSCRIPTION, LibraryRow(personalFeedId(feed), RecordKind.SHOW, personalFeedId(feed), "Own"))
        a.store.putPosition(account, PositionInput(RecordKind.EPISODE, "e1", 42_000, 60_000, false))
        // Waits until a has sent every change.
        awaitTrue { a.store.unsentCount(account) == 0L }

        // A network change starts b's sync, which pulls a's changes and reports the parts it
        // applied.
        b.runner.onNetworkChanged()
        assertEquals(setOf(ListeningPart.LIBRARY, ListeningPart.POSITIONS), heard.poll(20, TimeUnit.SECONDS))
        assertEquals(setOf("s1", personalFeedId(feed)), b.store.libraryRows(account, LibraryList.SUBSCRIPTION).map { it.id }.toSet())
        assertEquals(listOf(feed to personalFeedId(feed)), b.store.sourceFeeds(account).map { it.feed_url to it.podcast_id })
        assertEquals(42_000L, b.store.positionOf(account, RecordKind.EPISODE, "e1")?.input?.positionMs)
        // An export there keeps both feeds, the one of the show followed by its URL too.
        val shows = OpmlExport.withFeeds(OpmlExport.shows(b.store, account), b.followedFeeds(account))
        assertEquals(setOf("https://castsite.example/feeds/morning-wave.xml", feed), shows.map { it.feedUrl }.toSet())

        // A saved episode and a bookmark alone reload the other computer's saved lists.
        val item = episodePlayable(
            CatalogPodcast("s1", "morning-wave", "Morning Wave", null),
            CatalogEpisode("e1", "first", "First", "https://castsite.example/media/morning-wave/first.wav", null, 60), 0L,
        )!!
        // The last lambda supplies a fixed 5 as the time source of both controllers.
        val saved = SavedController({ a.store }, { account }, direct, direct, {}, { 5L })
        saved.save(item, true)
        saved.addBookmark(item, "here", 30_000) {}
        awaitTrue { a.store.unsentCount(account) == 0L }
        val there = SavedController({ b.store }, { account }, direct, direct, {}, { 5L })
        // b's listening hook now only reloads `there`, so its list fills in through sync alone.
        b.onListening = ListeningApplier(ListeningApply({ there.onSynced() }, {}, {}))
        b.runner.onNetworkChanged()
        awaitTrue { there.items.size == 2 }
        assertEquals(saved.items, there.items)
    }

    @Test
    fun quitForgetsADeviceThatIsNotKeptWithinItsBudget() {
        // With no keyring the token is held only until quit, which the header shows as untilQuit.
        val app = app("a", NoKeySource(KeyringReason.NO_SERVICE))
        signIn(app)
        assertEquals(HeaderAccount.SignedIn("Alice Example", "A", untilQuit = true), headerOf(strip(app)))
        val sent = token(app)
        // quit returns true once the device has been forgotten, and the server refuses its token
        // from then on.
        assertEquals(true, app.quit())
        assertEquals(401, stub.status("GET", "/v1/auth/session", sent))

        // A 300 ms quit budget.
        val slow = app("b", NoKeySource(KeyringReason.NO_SERVICE), budgetMs = 300)
        signIn(slow)
        // The paused server doesn't answer, so the forget call can't finish within the budget.
        stub.pause(true)
        try {
            val started = System.nanoTime()
            // quit gives up with false, well within 2 s, rather than waiting for the server.
            assertEquals(false, slow.quit())
            assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2))
        } finally {
            stub.pause(false)
        }
    }
}
