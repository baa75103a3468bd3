package com.talsatix.desktop.media.mpris

import com.talsatix.desktop.media.MediaCommand
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.media.OsPlayback
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Linux OS media backend: an **MPRIS2** server on the session bus.
 *
 * The root and player interfaces are exported on one object at [MPRIS_PATH] under
 * [MPRIS_NAME]. Incoming transport calls are forwarded to [commands]; state changes
 * arrive through [publish] and are emitted as `PropertiesChanged` / `Seeked` signals.
 */

/**
 * Serialises every [publish] onto a private single-thread executor.
 * [publish] itself never touches the bus; the dbus-java `sendMessage()` calls happen
 * on this lane, and emit failures are only logged.
 */
class MprisMedia(
    busAddress: String?,
    /** Reflected OS transport commands. */
    private val commands: (MediaCommand) -> Unit,
    private val log: (String) -> Unit,
    /** Reflected `Raise` call. */
    private val raise: () -> Unit = {},
) : OsMedia {

    /** Last published state; read by the bus-facing getters. */
    @Volatile private var state: OsMediaState = OsMediaState.STOPPED

    /** Set once by [close]; later publishes and queued emits do nothing. */
    private val closed = AtomicBoolean(false)

    /** What `emit` last sent, used to send only changed properties. */
    private var shown: Map<String, Any?> = emptyMap()
    // Track ids count up only when a new non-null key arrives. For keys a, null, b the ids end in
    // 1, 1, 2. Before any track the id ends in 0.
    private var trackNo: Int = 0
    private var trackKeyOfNo: String? = null

    // Volatile because the bus getters and `SetPosition` read it on bus threads while `publish`
    // writes it.
    @Volatile
    private var trackId: String = "$TRACK_PREFIX$trackNo"

    // A single thread keeps emits in publish order. `shown` is only read and written on this
    // thread, so it needs no lock.
    private val lane = Executors.newSingleThreadExecutor { r ->
        Thread(r, "oc-mpris").apply { isDaemon = true }
    }

    /** `withShared(false)` gives a private bus connection; [close] disconnects it. */
    private val connection: DBusConnection = (
        if (busAddress.isNullOrBlank()) DBusConnectionBuilder.forSessionBus()
        else DBusConnectionBuilder.forAddress(busAddress)
    ).withShared(false).build()

    private val surface = Surface()

    init {
        // On failure tear down what was already created, free the executor's
        // thread and rethrow.
        try {
            // The object is exported before the name is claimed, so a client that sees the name
            // can already reach the object.
            connection.exportObject(surface)
            connection.requestBusName(MPRIS_NAME)
        } catch (e: Throwable) {
            runCatching { connection.disconnect() }
            lane.shutdownNow()
            throw e
        }
        log("os media mpris name=$MPRIS_NAME")
    }

    /** Position advanced by the elapsed time while playing a non-live item. */
    private fun extrapolatedMs(s: OsMediaState, nowNs: Long): Long {
        if (s.status != OsPlayback.PLAYING || s.live) return s.positionMs
        // Worked example: 10_000 ms, then 2 s later at rate 1.5, gives 13_000 ms. The result is
        // clamped to [0, length]; with no known length only 0 bounds it.
        val elapsedMs = ((nowNs - s.atNs) / 1_000_000.0 * s.rate).toLong()
        return (s.positionMs + elapsedMs).coerceIn(0L, s.lengthMs ?: Long.MAX_VALUE)
    }

    // Synchronized so the track-id update, the state swap and the enqueue happen as one step.
    // Concurrent publishers then queue emits in the same order their states were applied.
    @Synchronized
    override fun publish(s: OsMediaState) {
        if (closed.get()) return

        // The state being replaced is passed to `emit` as the baseline for seek detection.
        val prev = state
        if (s.trackKey != trackKeyOfNo) {
            // A new item gets a new track id; the empty state keeps the current number.
            if (s.trackKey != null) trackNo++
            trackKeyOfNo = s.trackKey
            trackId = "$TRACK_PREFIX$trackNo"
        }
        // Captured here so a queued emit sends the id of this publish, not of a later one.
        val id = trackId
        state = s

        try {
            lane.execute { runCatching { emit(prev, s, id) }.onFailure { log("os media emit failed ${it.javaClass.simpleName}") } }
        } catch (_: RejectedExecutionException) {
            // Closed concurrently; the emit is dropped like any queued one.
        }
    }

    private fun emit(prev: OsMediaState, s: OsMediaState, id: String) {
        if (closed.get()) return

        val now = values(s, id)
        // `shown` starts empty, so the first emit sends every property.
        val changed = now.filterKeys { shown[it] != now[it] }
        shown = now
        if (changed.isNotEmpty()) {
            val vars = changed.keys.associateWith { key -> variantOf(key, s, id) }
            connection.sendMessage(
                Properties.PropertiesChanged(
                    MPRIS_PATH,
                    PLAYER_IFACE,
                    vars,
                    emptyList<String>(),
                ),
            )
        }

        // Within the same track, a position that departs from the extrapolated one
        // by more than the threshold is reported as a seek.
        if (prev.trackKey == s.trackKey &&
            s.trackKey != null &&
            s.status != OsPlayback.STOPPED
        ) {
            // `prev` is extrapolated to the new state's timestamp. Worked example: prev playing at
            // 10_000 ms at rate 1, new state 2 s later at 20_000 ms. Expected is 12_000, the gap
            // of 8_000 exceeds 1_500, so `Seeked` is sent. A paused prev is not advanced.
            val expected = extrapolatedMs(prev, s.atNs)
            if (abs(s.positionMs - expected) > SEEKED_JUMP_MS) {
                // MPRIS positions are in microseconds.
                connection.sendMessage(MprisPlayer.Seeked(MPRIS_PATH, s.positionMs * 1000))
            }
        }
    }

    // ── property set ────────────────────────────────────────────────

    /** Every emitted player property keyed by wire name, in a comparable form. */
    private fun values(s: OsMediaState, id: String): Map<String, Any?> = mapOf(
        "PlaybackStatus" to statusOf(s),
        "Metadata" to listOf(id, s.trackKey, s.title, s.artist, s.artUrl, s.lengthMs),
        "CanGoNext" to s.canNext,
        "CanGoPrevious" to s.canPrevious,
        "CanPlay" to (s.status != OsPlayback.STOPPED),
        "CanPause" to (s.status != OsPlayback.STOPPED),
        "CanSeek" to canSeek(s),
        "Rate" to rateOf(s),
        "MinimumRate" to minRate(s),
        "MaximumRate" to maxRate(s),
        "Volume" to s.volume,
    )

    private fun variantOf(key: String, s: OsMediaState, id: String): Variant<*> = when (key) {
        "PlaybackStatus" -> Variant(statusOf(s))
        "Metadata" -> Variant(metadataOf(s, id), "a{sv}")
        "CanGoNext" -> Variant(s.canNext)
        "CanGoPrevious" -> Variant(s.canPrevious)
        "CanPlay", "CanPause" -> Variant(s.status != OsPlayback.STOPPED)
        "CanSeek" -> Variant(canSeek(s))
        "Rate" -> Variant(rateOf(s))
        "MinimumRate" -> Variant(minRate(s))
        "MaximumRate" -> Variant(maxRate(s))
        "Volume" -> Variant(s.volume)
        else -> Variant(s.status != OsPlayback.STOPPED)
    }

    private fun statusOf(s: OsMediaState): String = when (s.status) {
        OsPlayback.PLAYING -> "Playing"
        OsPlayback.PAUSED -> "Paused"
        OsPlayback.STOPPED -> "Stopped"
    }

    /** Seekable only when not stopped, not live and the length is known. */
    private fun canSeek(s: OsMediaState): Boolean =
        s.status != OsPlayback.STOPPED && !s.live && s.lengthMs != null

    // Live items pin rate and its range to 1.0, which leaves clients no rate control.
    private fun rateOf(s: OsMediaState): Double = if (s.live) 1.0 else s.rate.toDouble()

    private fun minRate(s: OsMediaState): Double = if (s.live) 1.0 else MIN_RATE

    private fun maxRate(s: OsMediaState): Double = if (s.live) 1.0 else MAX_RATE

    private fun metadataOf(s: OsMediaState, id: String): Map<String, Variant<*>> {
        val m = LinkedHashMap<String, Variant<*>>()
        if (s.trackKey == null) return m // no track: empty metadata
        // The track id is sent as an object path, hence `DBusPath`.
        m["mpris:trackid"] = Variant(DBusPath(id))
        s.lengthMs?.let { m["mpris:length"] = Variant(it * 1000) } // microseconds
        s.artUrl?.let { m["mpris:artUrl"] = Variant(it) }
        s.title?.let { m["xesam:title"] = Variant(it) }
        // `xesam:artist` is a list of strings, so one artist is wrapped in an array.
        s.artist?.let { m["xesam:artist"] = Variant(arrayOf(it)) }
        return m
    }

    // ── lifecycle ───────────────────────────────────────────────────

    override fun close() {
        // Latch first so queued emits and later publishes do nothing.
        if (!closed.compareAndSet(false, true)) return
        // Queued emits are discarded before the connection goes away.
        lane.shutdownNow()
        runCatching { connection.releaseBusName(MPRIS_NAME) }
        runCatching { connection.unExportObject(MPRIS_PATH) }
        runCatching { connection.disconnect() }
        // Bounded wait so `close` does not block on a stuck emit.
        runCatching { lane.awaitTermination(200, TimeUnit.MILLISECONDS) }
        log("os media mpris closed")
    }

    // ── inbound ──────────────────────────────────────────────────────

    private inner class Surface : MprisRoot, MprisPlayer {

        override fun isRemote(): Boolean = false

        override fun getObjectPath(): String = MPRIS_PATH

        override val identity: String get() = "TalsaTix"
        override val canQuit: Boolean get() = false
        override val canRaise: Boolean get() = true
        override fun Raise() = this@MprisMedia.raise()

        override val hasTrackList: Boolean get() = false
        override val supportedUriSchemes: List<String> get() = emptyList()
        override val supportedMimeTypes: List<String> get() = emptyList()

        override fun Next() = this@MprisMedia.commands(MediaCommand.Next)
        override fun Previous() = this@MprisMedia.commands(MediaCommand.Previous)
        override fun OpenUri(uri: String) {} // opening URIs is not supported

        /**
         * Each getter reads `state` on its own. Two getters in one client query can therefore see
         * different publishes.
         */
        override val playbackStatus: String get() = this@MprisMedia.statusOf(state)

        override var rate: Double get() = rateOf(state)
            set(rate) = this@MprisMedia.commands(MediaCommand.SetRate(rate))
        override val minimumRate: Double get() = minRate(state)
        override val maximumRate: Double get() = maxRate(state)

        /**
         * `state` and `trackId` are read separately and may come from different publishes.
         */
        override val metadata: Map<String, Variant<*>> get() = metadataOf(state, trackId)

        override var volume: Double get() = state.volume
            set(volume) = this@MprisMedia.commands(MediaCommand.SetVolume(volume))
        // Extrapolated position, in microseconds.
        override val position get() = Variant(extrapolatedMs(state, System.nanoTime()) * 1000)

        override val canGoNext: Boolean get() = state.canNext
        override val canGoPrevious: Boolean get() = state.canPrevious
        override val canPlay: Boolean get() = state.status != OsPlayback.STOPPED
        override val canPause: Boolean get() = state.status != OsPlayback.STOPPED
        override val canSeek: Boolean get() = canSeek(state)
        override val canControl: Boolean get() = true

        override fun Play() = this@MprisMedia.commands(MediaCommand.Play)
        override fun Pause() = this@MprisMedia.commands(MediaCommand.Pause)
        override fun Stop() = this@MprisMedia.commands(MediaCommand.Stop)
        override fun PlayPause() = this@MprisMedia.commands(MediaCommand.PlayPause)
        /**
         * The offset is passed through in microseconds, as received.
         */
        override fun Seek(offset: Long) =
            this@MprisMedia.commands(MediaCommand.SeekBy(offset))

        override fun SetPosition(trackId: DBusPath, position: Long) {
            // Only honoured for the current track.
            val key = state.trackKey ?: return
            // A call naming another track id is ignored.
            if (trackId.path == this@MprisMedia.trackId) {
                this@MprisMedia.commands(MediaCommand.SetPosition(key, position))
            }
        }
    }

    private companion object {
        const val TRACK_PREFIX = "/com/talsatix/track/"
        const val PLAYER_IFACE = "org.mpris.MediaPlayer2.Player"
        const val SEEKED_JUMP_MS = 1_500L
        const val MIN_RATE = 0.25
        const val MAX_RATE = 4.0
    }
}
