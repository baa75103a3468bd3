package com.talsatix.desktop.record

import com.talsatix.app.store.LibraryController
import com.talsatix.desktop.platform.Autostart
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.power.SleepInhibit
import com.talsatix.desktop.record.ui.AutostartSwitch
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.sync.SyncTransport

/**
 * The whole desktop recording slice: it hands out a [RecordFlow] per session via [flow], starts
 * the [scheduler] in [start], and in [close] stops the scheduler and every live recording,
 * releases the sleep inhibit and closes the DB.
 */
class DesktopRecording(
    val controller: RecordingsController,
    val terms: RecordingTerms,
    val autostart: Autostart,
    private val scheduler: RecordingScheduler,
    private val engine: RecordingEngine,
    private val inhibit: SleepInhibit,
    private val db: RecordingDb,
    private val accountKey: () -> String,
    val playback: RecordingPlayback,
) {
    /** The current account key. */
    fun account(): String = accountKey()

    /** Whether a recording is live. */
    fun recordingNow(): Boolean = engine.activeCount() > 0

    /**
     * One session's record flow — pickers, live guide, terms, and the autostart switch (when
     * supported) against that session's server.
     */
    fun flow(
        library: LibraryController,
        transport: SyncTransport,
        origin: String,
        play: (PlayableItem) -> Unit,
        account: () -> String,
    ): RecordFlow = RecordFlow(
        controller = controller,
        terms = terms,
        account = account,
        store = OcThreads.store,
        main = OcThreads.main,
        guide = LiveGuideSource(transport, origin, OcThreads.sync, OcThreads.main),
        choices = LiveStationChoices(library, transport, origin, OcThreads.sync, OcThreads.main),
        autostart = if (autostart.supported) AutostartSwitch(autostart::enabled, { on ->
            if (on) autostart.enable() else autostart.disable()
        }) else null,
        onPlay = { r -> playback.itemOf(r)?.let(play) },
    )

    fun start() {
        // The scheduler is handed the record thread to run on.
        scheduler.start(OcThreads.record)
        controller.refresh()
    }

    fun close() {
        // The scheduler stops first so it cannot start a new recording while live ones are being
        // stopped.
        scheduler.stop()
        engine.stopAll()
        // The inhibit is released only after every recording has stopped, so the machine stays
        // awake until then.
        inhibit.release()
        // The DB closes last, after everything that might use it. A failure here is swallowed so
        // close does not throw.
        runCatching { db.close() }
    }
}
