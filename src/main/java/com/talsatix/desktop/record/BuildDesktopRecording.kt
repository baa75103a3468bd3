package com.talsatix.desktop.record

import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.Autostart
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.power.sleepInhibitFor
import com.talsatix.shared.station.isStationSlug
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.station.stationPageRequest
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.strings.DesktopOcStrings

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

// Device-scoped setting that remembers the scheduler's last tick.
private const val TICK_KEY = "record.lastTickAt"

/**
 * Builds the desktop recording cluster on the app's lanes, or returns null when recording is
 * switched off in [features].
 */
internal fun buildDesktopRecording(
    features: DesktopFeatures,
    dirs: AppDirs,
    store: () -> LocalStore,
    account: () -> AccountId,
    transport: SyncTransport,
    origin: String,
    strings: DesktopOcStrings,
    notifier: () -> Notifier,
    open: () -> Unit,
): DesktopRecording? {
    if (!features.recording) return null
    val log: (String) -> Unit = { message -> OcLog.line("OcRecord", message) }
    val mainLane = OcThreads.main
    val storeLane = OcThreads.store
    // Reads the account on the store lane; falls back to the device account when that stalls or fails.
    fun accountKey(): String {
        // The lookup runs on the store lane, so account reads stay on the same lane as other store
        // access.
        val task = FutureTask(Callable<String> { account().value })
        storeLane.execute(task)
        return try {
            // The wait is capped at 5 seconds. A timed-out task is not cancelled, and its later
            // result is dropped.
            task.get(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            AccountId.DEVICE.value
        }
    }
    val terms = RecordingTerms(
        read = { key -> store().setting(AccountId.DEVICE, key) },
        write = { key, value -> store().putSetting(AccountId.DEVICE, key, value, false) },
    )
    val db = RecordingDb(dirs.local.resolve("recordings.db"))
    // The engine is built before the controller, so progress reaches it through this holder.
    // Progress reported before the controller is set is ignored.
    val controllerHolder = AtomicReference<RecordingsController?>(null)
    val engine = RecordingEngine(
        dirs = dirs,
        db = db,
        lane = OcThreads.engine,
        onChange = { controllerHolder.get()?.refresh() },
    )
    val notices = NotifierNotices(notifier, strings, open)
    val controller = RecordingsController(
        db = db,
        engine = engine,
        terms = terms,
        account = { account().value },
        store = storeLane,
        main = mainLane,
        notices = notices,
    )
    controllerHolder.set(controller)
    val inhibit = sleepInhibitFor(System.getProperty("os.name") ?: "", log)
    val scheduler = RecordingScheduler(
        db = db,
        engine = engine,
        account = ::accountKey,
        stations = stationReaderOver(transport, origin),
        inhibit = inhibit,
        notices = notices,
        tickStore = TickStore(
            read = { store().setting(AccountId.DEVICE, TICK_KEY)?.toLongOrNull() },
            write = { at -> store().putSetting(AccountId.DEVICE, TICK_KEY, "$at", false) },
        ),
        allowed = { terms.accepted(accountKey()) },
        onChange = { controller.refresh() },
    )
    val playback = RecordingPlayback(
        db = db,
        store = storeLane,
        engine = OcThreads.engine,
        main = mainLane,
        onSaved = { controller.refresh() },
    )
    // The controller, scheduler, playback and engine all share one database, and scheduler and
    // engine share one inhibitor.
    return DesktopRecording(
        controller = controller,
        terms = terms,
        autostart = Autostart(),
        scheduler = scheduler,
        engine = engine,
        inhibit = inhibit,
        db = db,
        accountKey = ::accountKey,
        playback = playback,
    )
}

/**
 * A station reader over the transport: fetches the station page and reads its stream URL and
 * recording opt-out. A 404 or 410 reads as a station without a stream; any other failure reads as
 * unknown (null).
 */
internal fun stationReaderOver(transport: SyncTransport, origin: String): StationReader = StationReader { slug ->
    if (!isStationSlug(slug)) null
    else {
        // A thrown transport error counts as unknown, the same as a non-HTTP answer.
        val answer = try {
            transport.exchange(stationPageRequest(slug, since = null))
        } catch (e: Exception) {
            null
        }
        when {
            // A null answer also fails this check, so the Http smart cast below holds.
            answer !is SyncAnswer.Http -> null
            // A 2xx page that fails to parse is unknown, not streamless.
            answer.status in 200..299 ->
                parseStationPage(answer.body, origin)
                    ?.let { StationNow(it.station.streamUrl, it.recordingOptOut) }
            // A gone station has no stream; other statuses stay unknown.
            answer.status == 404 || answer.status == 410 -> StationNow(streamUrl = null, optOut = false)
            else -> null
        }
    }
}
