package com.talsatix.desktop.session

import com.talsatix.app.account.PreferencesController
import com.talsatix.app.rating.SongRatingController
import com.talsatix.app.rating.songRatingController
import com.talsatix.desktop.auth.BrowserOpener
import com.talsatix.desktop.auth.DesktopSignIn
import com.talsatix.desktop.auth.DesktopSignInEvent
import com.talsatix.desktop.auth.SystemBrowserOpener
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.seal.AesGcmSealer
import com.talsatix.desktop.seal.DesktopKeySources
import com.talsatix.desktop.seal.KeySource
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.store.DesktopStore
import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.PendingRevokeCredentials
import com.talsatix.shared.auth.SealedDeviceTokens
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.auth.TokenRead
import com.talsatix.shared.library.OpmlFeeds
import com.talsatix.shared.library.OpmlShow
import com.talsatix.shared.store.AccountData
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.ConnectionMonitor
import com.talsatix.shared.sync.ExecutorSyncLoop
import com.talsatix.shared.sync.HttpSyncTransport
import com.talsatix.shared.sync.JsonSyncDecoder
import com.talsatix.shared.sync.ListeningPart
import com.talsatix.shared.sync.ObservedTransport
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncEngine
import com.talsatix.shared.sync.SyncRunner
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.auth.AuthController
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.random.asKotlinRandom

/**
 * The desktop composition root. It wires the shared session engine ([DeviceSession] +
 * [ConnectionMonitor]), the sealed desktop credential store, the browser sign-in orchestrator,
 * the sync runner on the sync lane, and the window-lifecycle driver to desktop platform
 * primitives.
 *
 * [quit] makes one bounded server forget of a device that is not kept before the process exits.
 */
class DesktopApp(
    private val dirs: AppDirs,
    /** The rendered UI copy. */
    val strings: DesktopOcStrings,
    /** The user's locale, forwarded to sign-in. */
    private val locale: String,
    osName: String = System.getProperty("os.name") ?: "",
    keySource: KeySource =
        DesktopKeySources.forOs(osName, dirs.auth, strings.text(OcStr.desktop_sign_in_keyring_label)),
    /** The HTTP transport factory, built from the given credentials. */
    transportFor: (Credentials) -> SyncTransport = { creds ->
        HttpSyncTransport("https://api.app.example", creds, DesktopLibrary.apiUserAgent())
    },
    opener: BrowserOpener = SystemBrowserOpener(),
    private val clock: StoreClock = SystemStoreClock,
    private val log: (tag: String, message: String) -> Unit = OcLog::line,
    private val main: Executor = OcThreads.main,
    private val random: SecureRandom = SecureRandom(),
    /** The bounded server-forget budget on quit, in ms. */
    private val quitBudgetMs: Long = QUIT_BUDGET_MS,
    /** The egress-interface fingerprint source (real [DesktopNetworkWatch.interfaceFingerprint] by default). */
    private val fingerprint: () -> Int = DesktopNetworkWatch::interfaceFingerprint,
    /** The OS name passed to sign-in. */
    private val signInOsName: String = osName,
    /** The desktop lanes. Defaults to the shared process-wide [SessionLanes.Shared]. */
    private val lanes: SessionLanes = SessionLanes.Shared,
) {
    private val keySourceOf: KeySource = keySource
    private val transportOf: (Credentials) -> SyncTransport = transportFor
    private val openerOf: BrowserOpener = opener

    // ---- The credential store + the shared session engine. -----------------------------------

    /** The token sealer, keyed from [keySourceOf]. */
    val sealer: AesGcmSealer by lazy { AesGcmSealer(keySourceOf, random) }

    private val tokensLazy: Lazy<DesktopDeviceTokens> = lazy {
        DesktopDeviceTokens(
            { log("OcSeal", it) },
            {
                // An owner-only auth directory where POSIX permissions are supported; any failure
                // leaves the store without a sealed file.
                try {
                    val dir = dirs.auth
                    // An existing directory keeps whatever permissions it already has; only a
                    // newly created one gets owner-only access.
                    if (!Files.isDirectory(dir)) {
                        // Owner-only "rwx------" can be applied only where the file system offers
                        // the posix attribute view.
                        if (dir.fileSystem.supportedFileAttributeViews().contains("posix")) {
                            Files.createDirectories(
                                dir,
                                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
                            )
                        } else {
                            Files.createDirectories(dir)
                        }
                    }
                    // Building the sealed store also builds sealer from the key source, so a
                    // key-source or sealer failure is caught below too.
                    SealedDeviceTokens(dir.toFile(), sealer)
                } catch (e: Exception) {
                    // The token store still works without a sealed file.
                    null
                }
            },
        )
    }

    /** The sealed device-token store. */
    val tokens: DesktopDeviceTokens by tokensLazy

    /** The connection monitor every observed request feeds. */
    private val monitorLazy: Lazy<ConnectionMonitor> = lazy {
        // The logging listener is added once, when the monitor is first built.
        ConnectionMonitor(clock).also { m ->
            m.addListener { state -> log("OcConn", "state=${state.reachability}") }
        }
    }
    // Exposing the monitor builds it. serverDown checks monitorLazy instead so it never builds it.
    val monitor: ConnectionMonitor by monitorLazy

    /** The session's transport; every request it makes feeds [monitor]. */
    private val sessionTransport: ObservedTransport by lazy { ObservedTransport(transportOf(tokens), monitor) }

    /**
     * The sync-lane transport. It shares [monitor] with [sessionTransport] and is used by the sync
     * runner, the preferences and ratings controllers, and the library reads.
     */
    private val syncTransport: ObservedTransport by lazy { ObservedTransport(transportOf(tokens), monitor) }

    /** The sync-lane transport, for signal reads. */
    val signalTransport: SyncTransport
        get() = syncTransport

    /** The transport the session revokes the device with, built on [PendingRevokeCredentials]. */
    private val revokeTransport: SyncTransport by lazy {
        // The revoke transport is not wrapped in ObservedTransport, so revoke requests never feed
        // monitor.
        transportOf(PendingRevokeCredentials(tokens))
    }

    // ---- The synced library (the shared local store). ----------------------------------------

    /** The opened desktop store; store changes nudge the sync runner. Built lazily. */
    val store: LocalStore by lazy {
        // Store changes reach runner lazily, so the first change builds the runner if it does not
        // yet exist. The runner's engine in turn reads store only when it is built.
        DesktopStore.open(
            dirs = dirs,
            clock = clock,
            random = random.asKotlinRandom(),
            listener = { runner.onStoreChanged() },
            log = log,
        ).store
    }

    /**
     * The background-sync runner, scheduled on the sync lane ([SessionLanes.sync]). The engine's
     * account is resolved from [tokens]; no present token means no account.
     */
    val runner: SyncRunner by lazy {
        // resolveAccount reads tokens on every call, so a missing or non-present token gives no
        // account and no engine.
        SyncRunner(
            loop = ExecutorSyncLoop(lanes.sync),
            clock = clock,
            resolveAccount = { (tokens.read() as? TokenRead.Present)?.account },
            engineFactory = { account ->
                SyncEngine(
                    store,
                    account,
                    syncTransport,
                    JsonSyncDecoder,
                    clock,
                    random.asKotlinRandom(),
                    null,
                )
            },
            refresh = { auth.refresh() },
            log = { log("OcSync", it) },
            onListening = { account, parts -> onListening(account, parts) },
            onRunning = { onSyncRunning(it) },
        )
    }

    /** Host-set callbacks the desktop shell plays into its UI. */
    @Volatile var onSyncRunning: (Boolean) -> Unit = {}
    // The host callbacks are volatile because the host sets them while the sync and auth lanes
    // read them.
    @Volatile var onListening: (AccountId, Set<ListeningPart>) -> Unit = { _, _ -> }
    /** Called after an account's local data was deleted. */
    @Volatile var onAccountDeleted: () -> Unit = {}
    /** Called with the id of the account whose local data was deleted. */
    @Volatile var onAccountDeletedFor: (AccountId) -> Unit = {}

    /** Account-scoped store access for the session engine (unsent count + account wipe). */
    private val accountData: AccountData = object : AccountData {
        override fun unsentCount(account: AccountId): Long = store.unsentCount(account)
        override fun deleteAccount(account: AccountId): WriteResult =
            store.deleteAccount(account).also {
                // Listeners run only for a committed wipe, onAccountDeleted before
                // onAccountDeletedFor. Any other result is returned without notifying them.
                if (it == WriteResult.COMMITTED) {
                    onAccountDeleted()
                    onAccountDeletedFor(account)
                }
            }
    }

    // ---- The shared session engine. ---------------------------------------------------------

    /**
     * The shared session engine. [sessionTransport] shapes every request; [revokeTransport]
     * revokes the device.
     */
    val session: DeviceSession by lazy {
        // Each call returns n fresh bytes from the shared SecureRandom.
        DeviceSession(
            transport = sessionTransport,
            revokeTransport = revokeTransport,
            tokens = tokens,
            accountData = accountData,
            clock = clock,
            random = { n -> ByteArray(n).also { random.nextBytes(it) } },
        )
    }

    /** The auth orchestrator. */
    val auth: AuthController by lazy {
        // The HTTP client is read from sessionTransport on each use. Every log line carries the
        // current kept state.
        AuthController(
            session = session,
            lanes = lanes.auth,
            main = main,
            transport = { sessionTransport.http },
            log = { log("OcAuth", "$it kept=${tokens.kept}") },
            onAccountChanged = ::accountChanged,
        )
    }

    /**
     * The settings controller. It is signed in only while the auth UI shows a signed-in session;
     * otherwise the account is `null`.
     */
    val preferences: PreferencesController by lazy {
        // The account is read from the auth UI on every call, so it follows sign-in and sign-out
        // without being rebuilt.
        PreferencesController(
            signedIn = { (auth.ui.session as? SessionState.SignedIn)?.account?.account },
            transport = syncTransport,
            lane = lanes.sync,
            main = main,
            log = log,
        )
    }

    /** The followed feeds of [account], read over the sync transport. */
    fun followedFeeds(account: AccountId): List<OpmlShow>? =
        OpmlFeeds.read(syncTransport, account)

    /**
     * The rating controller. It shares the sync lane and [syncTransport] with the preferences
     * controller and holds back while [serverDown] reads the server as down.
     */
    private val ratingsLazy: Lazy<SongRatingController> = lazy {
        songRatingController(
            signedIn = { (auth.ui.session as? SessionState.SignedIn)?.account?.account },
            serverDown = { serverDown() },
            transport = syncTransport,
            lane = lanes.sync,
            main = main,
            log = log,
        )
    }
    // The Lazy is kept separate so accountChanged can check whether it was built.
    val ratings: SongRatingController by ratingsLazy

    /** The host-state the sign-in view renders. */
    val signInUi = DesktopSignInUi()

    /** The loopback sign-in orchestrator; built lazily. */
    private val signInLazy: Lazy<DesktopSignIn> = lazy {
        DesktopSignIn(
            begin = { name, loc, port ->
                session.beginDesktop(name, loc, port)
            },
            complete = { code, state ->
                try {
                    // The code exchange runs on the auth lane while the calling sign-in lane waits
                    // up to COMPLETE_BUDGET_S (60 s). A timeout, interruption or error becomes a
                    // generic unavailable failure with codeExpired false, and the timed-out
                    // exchange is not cancelled.
                    lanes.auth.submit<SignInResult> { session.complete(code, state) }
                        .get(COMPLETE_BUDGET_S, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    SignInResult.Failed(
                        "auth:signIn.unavailable", codeExpired = false,
                    )
                }
            },
            flow = tokens::flow,
            cancelFlow = tokens::dropFlow,
            nowMs = clock::wallMs,
            opener = openerOf,
            executor = lanes.signin,
            strings = strings,
            log = { log("OcAuth", it) },
            onEvent = { event ->
                main.execute {
                    // The sign-in view sees each event before a finished result is applied to the
                    // auth state, both on the main executor.
                    signInUi.onEvent(event)
                    if (event is DesktopSignInEvent.Finished) {
                        auth.applySignIn(event.result, "loopback")
                    }
                }
            },
            osName = signInOsName,
        )
    }
    val signIn: DesktopSignIn by signInLazy

    /** Egress-interface change detection. */
    private val networkLazy: Lazy<DesktopNetworkWatch> = lazy {
        // The interface watch runs on the sync lane, and any detected change only nudges the
        // runner.
        DesktopNetworkWatch(fingerprint = fingerprint, scheduler = lanes.sync, onChanged = { runner.onNetworkChanged() })
    }

    /** Window-lifecycle driver; separate from connection reachability. */
    private val lifecycle: DesktopLifecycle by lazy {
        // Periodic network checks start and stop with the lifecycle's running state, building the
        // network watch on first use.
        DesktopLifecycle(
            nowMs = clock::wallMs,
            foreground = { runner.foreground(it) },
            refresh = { auth.refresh() },
            networkWatch = { running -> if (running) networkLazy.value.start() else networkLazy.value.stop() },
        )
    }

    /**
     * The account being signed out, set on the auth lane so [accountChanged] can tell this
     * departure from an ordinary account change.
     */
    @Volatile private var leaving: AccountId? = null

    /** Called with the account that was signed out. */
    var onSignedOut: ((AccountId) -> Unit)? = null

    /** Common auth settle, called by [auth] when the account changes. */
    internal fun accountChanged() {
        // The runner settles first. Ratings are told only if already built, so an account change
        // never constructs the rating controller.
        runner.onAccountChanged()
        if (ratingsLazy.isInitialized()) ratings.onAccountChanged()
        // Only a pending sign-out that leaves a different library account is reported.
        val who = leaving ?: return
        // Cleared before the check, so one sign-out is reported at most once.
        leaving = null
        // If the library account still equals the departing one, nothing is reported.
        if (libraryAccount() != who) onSignedOut?.invoke(who)
    }

    // ---- The reachability signal (tunneling) + the synced library account. ------------------

    /** Whether [monitor] currently reads the server `DOWN`; `false` before the monitor exists. */
    fun serverDown(): Boolean =
        monitorLazy.isInitialized() && monitor.state.reachability == Reachability.DOWN

    /**
     * The synced library's account: the account of a present token in [tokens], otherwise
     * [AccountId.DEVICE]. It never constructs the token store.
     */
    fun libraryAccount(): AccountId = if (!tokensLazy.isInitialized()) AccountId.DEVICE
        else (tokens.read() as? TokenRead.Present)?.account ?: AccountId.DEVICE

    /** Whether the token store keeps the session; `true` before the store exists. */
    fun kept(): Boolean = !tokensLazy.isInitialized() || tokens.kept

    // ---- Window lifecycle (driven by DesktopMain). ------------------------------------------

    /** Window shown, handled on the auth lane. */
    fun windowShown() { lanes.auth.execute { lifecycle.shown() } }
    /** Window hidden. */
    fun windowHidden() { lanes.auth.execute { lifecycle.hidden() } }
    /** Window focused. */
    fun windowFocused() { lanes.auth.execute { lifecycle.focusGained() } }

    // ---- Sign-in / sign-out / account swap (driven by DesktopMain's UI). --------------------

    /** Starts the browser sign-in (or sign-up) on the auth lane. */
    fun startSignIn(signup: Boolean = false) {
        // The view switches to waiting right away on the calling thread, while the browser flow
        // starts later on the auth lane.
        signInUi.waiting()
        auth.dismissMessage()
        lanes.auth.execute { signIn.start(locale, signup) }
    }

    /** Cancels the in-flight sign-in on the auth lane. */
    fun cancelSignIn() {
        // The view goes idle at once, even before the cancel runs on the auth lane.
        signInUi.idle()
        lanes.auth.execute { signIn.cancel() }
    }

    fun signOut(confirmedLoss: Boolean) {
        // Recorded on the auth lane, where accountChanged reads and clears it.
        lanes.auth.execute { leaving = libraryAccount() }
        auth.signOut(confirmedLoss)
    }
    fun confirmOtherAccount(accept: Boolean) = auth.confirmOtherAccount(accept)

    // ---- Calls from the player and the station views. ----------------------------------------

    /** Playback started or stopped. */
    fun playingChanged(playing: Boolean) = runner.playing(playing)

    /** Keeps a radio-browser station the user played; a store failure leaves it unremembered. */
    fun adoptStation(station: RbStation) {
        runCatching { store.rememberRbStation(station) }
    }

    /** Whether the library account keeps the station [stationId] (by id or slug) in a list. Off the UI thread. */
    fun isStationPinned(stationId: String): Boolean = runCatching {
        LibraryList.entries.any { list ->
            store.libraryRows(libraryAccount(), list).any { it.kind == RecordKind.STATION && (it.id == stationId || it.slug == stationId) }
        }
    }.getOrDefault(false)

    // ---- Quit: bounded one-shot server forget. -----------------------------------------------

    /**
     * Called once on shutdown. Cancels a pending sign-in, then — for a device that is not kept —
     * makes a single bounded attempt to forget the device on the server. A missing or slow server
     * never blocks exit (the budget caps it). Returns whether the forget was told, or `null` when
     * none was attempted.
     */
    fun quit(): Boolean? {
        // The pending sign-in is cancelled first, and only when it was ever built, so quitting
        // never constructs the sign-in orchestrator.
        if (signInLazy.isInitialized()) signIn.cancel()
        // A token store that was never built has no device to forget, and reading it here would
        // build it and create the auth directory.
        if (!tokensLazy.isInitialized()) return null
        if (tokens.kept) {
            // A kept device is not forgotten on the server.
            return null
        }
        // Forget: one bounded forgetDevice before the process exits.
        val told = try {
            // This blocks the quitting thread for at most quitBudgetMs (3000 ms by default), and
            // that time includes any wait behind work already queued on the auth lane. A timeout
            // leaves the submitted task running. Timeout, interruption or a thrown error all
            // report false.
            lanes.auth.submit<Boolean> { session.forgetDevice() }.get(quitBudgetMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // A failed or timed-out forget still lets the process exit.
            false
        }
        log("OcAuth", "quit forget told=$told")
        return told
    }

    companion object {
        /** The default server-forget budget on quit, in ms. */
        const val QUIT_BUDGET_MS = 3000L

        /** The budget for completing the sign-in code exchange, in seconds. */
        const val COMPLETE_BUDGET_S = 60L
    }
}
