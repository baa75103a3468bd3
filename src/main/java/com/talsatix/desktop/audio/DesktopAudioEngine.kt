/*
 * Plays media by pairing a byte source (HLS, routed live, local file or HTTP range) with an FFmpeg
 * decode session that writes to one shared audio output, and reports progress to the listener as
 * EngineEvents. Calls that change playback (open, seek, pause, resume, select, warm, stop) are
 * queued onto the lane executor, and the output, device choice, pause flag, draining session and
 * warm slot are handled inside those lane tasks. Volume, speed and sound settings live in volatile
 * fields that each session reads through lambdas, so changes reach a running session. Each open
 * builds an Active handle with its own decode thread, and the previous handle is either cancelled
 * or, for an unpaused live handover, kept as draining until the new session's first write. warm
 * pre-opens a source into a WarmSlot that a matching open takes over.
 */
package com.talsatix.desktop.audio

import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.playback.BoostResult
import com.talsatix.desktop.audio.ffmpeg.FfmpegSession
import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.audio.ffmpeg.SessionSink
import com.talsatix.desktop.audio.hls.HlsByteSource
import com.talsatix.desktop.audio.hls.RoutedLiveSource
import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.FileByteSource
import com.talsatix.desktop.audio.http.RangeByteSource
import com.talsatix.desktop.audio.http.Timeouts
import com.talsatix.desktop.audio.out.AudioOut
import com.talsatix.desktop.audio.out.AudioOutputs
import com.talsatix.desktop.audio.out.OutputDevice
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.shared.player.AudioEngine
import com.talsatix.shared.player.EngineEvent
import com.talsatix.shared.player.SafeMediaUrl
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.StreamFacts
import com.talsatix.shared.player.TitleSource
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Desktop audio playback: FFmpeg decode → audio output, with volume gain.
 * Sources are HLS, routed live streams, local files or HTTP range reads.
 */
class DesktopAudioEngine(
    private val outputs: AudioOutputs,
    private val log: (String) -> Unit = { OcLog.line("audio", it) },
    private val laneOverride: Executor? = null,
    private val timeouts: Timeouts = Timeouts(),
) : AudioEngine, DesktopAudio {
    // Volatile so a listener set from any thread is seen by the lane and by session callbacks,
    // which all emit through it.
    @Volatile
    override var listener: (EngineEvent) -> Unit = {}
    // Shared by every session; each open sets its lag from the output's latency.
    override val tap = PcmTap()

    /** コンポジットゲイン = fade × user． */
    @Volatile
    private var fade = 1.0f

    // Second factor of the composite gain, kept apart from the fade so each can change alone.
    @Volatile
    private var userGain = 1.0f

    // Clamped to 0..1, so 1.5 is stored as 1.0.
    override fun setVolume(v: Float) {
        fade = v.coerceIn(0f, 1f)
    }

    override fun setUserGain(g: Float) {
        userGain = g.coerceIn(0f, 1f)
    }

    // Read by the session through its gain lambda, so a change applies mid-stream; userGain 0.5
    // with fade 0.8 gives 0.4.
    val gain: Float get() = userGain * fade

    @Volatile
    private var speed = 1.0f

    override fun setSpeed(f: Float) {
        // Clamped to 0.25..4.0, so 8 becomes 4.0.
        speed = f.coerceIn(0.25f, 4.0f)
    }

    override val speedCapable: Boolean get() = Natives.filtersLoaded

    // Even volume and clear voice each need the filter library plus their own native flag; the
    // third capability is always true.
    override val advancedCaps: AdvancedCaps
        get() = AdvancedCaps(
            Natives.filtersLoaded && Natives.evenFilters,
            Natives.filtersLoaded && Natives.clearFilters,
            true,
        )

    @Volatile
    private var trim = false

    @Volatile
    private var boost = false

    @Volatile
    private var advanced = AdvancedSound.OFF

    override fun setTrim(on: Boolean) {
        trim = on
    }

    // Turning boost off always succeeds; turning it on needs the boost filters, and UNAVAILABLE
    // leaves the flag unchanged.
    override fun setBoost(on: Boolean): BoostResult {
        if (!on) {
            boost = false
            return BoostResult.OFF
        }
        if (Natives.filtersLoaded && Natives.boostFilters) {
            boost = true
            return BoostResult.ON
        }
        return BoostResult.UNAVAILABLE
    }

    // Options the current caps lack are stored as off; a request for even volume without even
    // filters is saved with even false.
    override fun setAdvanced(s: AdvancedSound) {
        val caps = advancedCaps
        advanced = s.copy(
            even = s.even && caps.evenVolume,
            clear = s.clear && caps.clearVoice,
        )
    }

    /** Total trimmed time in microseconds. */
    private val savedMicros = AtomicLong()

    // Receives each trimmed increment in ms, not the running total.
    @Volatile
    override var onSaved: (Long) -> Unit = {}

    // Integer division truncates, so 1,999 µs reads as 1 ms.
    override fun savedMs(): Long = savedMicros.get() / 1000

    /** Converts trimmed 48 kHz frames at the current speed to wall-clock ms, adds them up and reports them. */
    internal fun trimmed(frames: Long) {
        // Example: 48,000 frames at speed 2.0 is 1000 / 2 = 500 ms of wall time.
        val wall = frames * 1000.0 / 48000.0 / speed
        // The total is kept in microseconds so fractions survive: 24 frames at speed 1.0 add 500
        // µs while onSaved gets 0.
        savedMicros.addAndGet((wall * 1000).toLong())
        onSaved(wall.toLong())
    }

    /** Resolves a media URL to a downloaded file, if there is one. */
    @Volatile
    var fileFor: (String) -> Path? = { null }

    /** Local regular file for the URL; any lookup failure counts as none. */
    private fun localFile(url: SafeMediaUrl): Path? {
        return try {
            // Errors thrown by the lookup are swallowed and treated as no file.
            fileFor(url.href)?.takeIf { Files.isRegularFile(it) }
        } catch (_: Throwable) {
            null
        }
    }

    override fun outputs(): List<OutputDevice> = outputs.outputs()
    // The device is only used when a new output is created in open, so a choice takes effect after
    // stop has closed the current output.
    override fun select(d: OutputDevice) {
        lane.execute {
            selected = d
        }
    }

    // Null when nothing is open or the session has no facts yet; the source's first-byte time
    // replaces the facts' value only when it is zero or more.
    override fun streamFacts(): StreamFacts? {
        val a = current ?: return null
        val facts = a.session.facts ?: return null
        val firstByte = a.source.firstByteMs.takeIf { it >= 0 }
        return if (firstByte != null) facts.copy(firstByteMs = firstByte) else facts
    }

    // 0 when no session is open.
    override fun positionMs(): Long = current?.session?.positionMs() ?: 0L

    private val lane: Executor get() = laneOverride ?: OcThreads.audio
    // Created by the first open, reused by later opens and closed by stop.
    private var out: AudioOut? = null
    private var selected: OutputDevice? = null

    // Set by pause; makes the next open resume the output and skip the live handover.
    private var paused = false

    /** Previous session kept playing during a live handover until the new one writes audio. */
    private var draining: Active? = null

    // Volatile because streamFacts and positionMs read it off the lane.
    @Volatile
    private var current: Active? = null

    /** Holds one pre-opened source; its expiry timers run on [capTimer] and hop back onto the lane. */
    private val slot = WarmSlot(log, { System.nanoTime() / 1_000_000 }, { ms, run ->
        val f = capTimer.schedule(Runnable { lane.execute { run() } }, ms, TimeUnit.MILLISECONDS)
        // cancel(false) lets an expiry that is already running finish.
        val cancelTimer: () -> Unit = { f.cancel(false) }
        cancelTimer
    })

    // One daemon thread, created lazily, so it never holds the JVM open.
    private val capTimer: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "oc-audio-warm").also { it.isDaemon = true }
        }
    }

    // The lateinit fields are set in openOnLane before the handle becomes current; failed lets
    // only one Failed event out per session.
    private class Active(val id: Long) {
        lateinit var session: FfmpegSession
        lateinit var source: ByteSource
        lateinit var thread: Thread
        val failed = AtomicBoolean(false)

        /** Last ICY title, so repeats are not emitted again. */
        @Volatile
        var lastTitle: String? = null
    }

    // Any exception while opening is reported as a Failed event for that session instead of
    // escaping the lane.
    override fun open(session: Long, url: SafeMediaUrl, live: Boolean, startMs: Long, handover: Boolean) =
        lane.execute {
            try {
                openOnLane(session, url, live, startMs, handover)
            } catch (t: Throwable) {
                fail(session, t)
            }
        }

    // The message is cut to 120 characters, and the event carries all-false error facts.
    private fun fail(session: Long, t: Throwable) {
        log("open failed: ${t.javaClass.simpleName}: ${t.message?.take(120)}")
        listener(EngineEvent.Failed(session, StreamErrorFacts(false, null, false, false, false, false)))
    }

    private fun openOnLane(id: Long, url: SafeMediaUrl, live: Boolean, startMs: Long, handover: Boolean) {
        // Throws when the natives are not loaded, which open turns into a Failed event.
        Natives.requireLoaded()

        val prev = current
        var handed: Active? = null
        if (prev != null) {
            // The old session keeps playing only for a requested handover of a live stream while
            // not paused; otherwise it is cancelled now, which also flushes the output.
            if (handover && live && !paused) {
                handed = prev;
            } else {
                cancel(prev)
            }
        }
        // At most one session drains; one left from an earlier handover is cancelled here.
        draining?.let { if (it != handed) cancel(it) }
        draining = handed

        val a = out ?: outputs.create(selected).also { it.open(); out = it }
        tap.lagFrames = a.latencyFrames
        // A new open always plays, even after pause.
        if (paused) {
            paused = false;
            a.resume()
        }

        val handle = Active(id)
        val emit: (EngineEvent) -> Unit = { listener(it) }
        // The first failure wins; later ones are dropped, and the flag also blocks the Ended
        // event.
        val failedOnce: (StreamErrorFacts) -> Unit = { f ->
            if (handle.failed.compareAndSet(false, true)) emit(
                EngineEvent.Failed(
                    id,
                    f
                )
            )
        }
        // ICY titles are deduplicated against the last one; ID3 titles from HLS are not.
        val onTitle: (String) -> Unit = { raw ->
            if (raw != handle.lastTitle) {
                handle.lastTitle = raw;
                emit(EngineEvent.Title(id, null, null, raw, TitleSource.ICY))
            }
        }
        val onHlsTitle: (String?, String?, String?) -> Unit = { artist, title, raw ->
            emit(EngineEvent.Title(id, artist, title, raw, TitleSource.ID3))
        }
        // A downloaded file is only looked up for non-live, non-HLS URLs.
        val local = if (!live && !isHlsPath(url.href)) localFile(url) else null
        val entry = slot.take(url.href, live)
        // Priority: a warmed source, then HLS (even when live), then routed live, then local file,
        // then HTTP range.
        val source = entry?.source ?: when {
            isHlsPath(url.href) -> HlsByteSource(url, onHlsTitle, failedOnce, timeouts = timeouts)
            live -> RoutedLiveSource(url, onTitle, onHlsTitle, failedOnce, timeouts)
            local != null -> FileByteSource(local)
            else -> RangeByteSource(url, failedOnce, timeouts = timeouts)
        }
        handle.source = source

        val session = FfmpegSession(
            src = source, live = live, startMs = startMs,
            out = a,
            tap = tap,
            sink = object : SessionSink {
                override fun opened(durationMs: Long?, seekable: Boolean) =
                    emit(EngineEvent.Opened(id, durationMs, seekable))

                override fun playing() = emit(EngineEvent.Playing(id))
                override fun buffering() = emit(EngineEvent.Buffering(id))
                override fun title(artist: String?, title: String?, raw: String?, source: TitleSource) =
                    emit(EngineEvent.Title(id, artist, title, raw, source))

                override fun seeked(positionMs: Long) = emit(EngineEvent.Seeked(id, positionMs))
                override fun failed(facts: StreamErrorFacts) = failedOnce(facts)
                // Suppressed after a failure so a failed stream never also reports Ended.
                override fun ended() {
                    if (!handle.failed.get()) emit(EngineEvent.Ended(id, source.declaredEnd))
                }

                // Runs on the new decode thread before its first write: waits 2 s for a
                // handed-over session or 500 ms for a cancelled one, then forces it to stop, waits
                // 500 ms more, and flushes the output if it was cancelled.
                override fun beforeFirstWrite() {
                    // Let the previous session finish (longer for a handover), then stop it if it still runs.
                    val p = handed ?: prev ?: return
                    p.thread.join(if (handed != null) 2_000 else 500)
                    if (p.thread.isAlive) {
                        p.session.cancel(); p.source.close()
                        p.thread.join(500)
                    }
                    if (p.session.isCancelled()) a.flush()
                }
            },
            log = log,
            gain = { gain },
            speed = { speed },
            trim = { trim },
            boost = { boost },
            advanced = { advanced },
            onTrimmed = { trimmed(it) },
        )
        handle.session = session
        // A fresh source is started here; a warmed one is already running and only needs its hooks
        // rebound.
        if (entry == null) source.start() else consumeWarm(entry, live, handle, onTitle, onHlsTitle, failedOnce)
        // The source is closed when decoding returns, even on an exception.
        val thread = Thread({ try { session.run() } finally { source.close() } }, DECODE_THREAD).apply {
            isDaemon = true; priority = Thread.MAX_PRIORITY
        }
        handle.thread = thread
        // Set before the thread starts so seek and streamFacts can find the session at once.
        current = handle
        thread.start()
        log("open session=$id live=$live handover=$handover startMs=$startMs")
    }

    /** Pre-opens a non-HLS remote source so a following open can take it over. */
    override fun warm(url: SafeMediaUrl, live: Boolean): Boolean {
        // Returns true as soon as the open is queued; later failures are only logged. Range
        // sources fill at most 1 MiB while warm.
        if (isHlsPath(url.href) || (!live && localFile(url) != null)) return false // nothing to pre-warm
        lane.execute {
            try {
                val hooks = WarmHooks()
                val source = if (live) RoutedLiveSource(
                    url,
                    hooks.title,
                    hooks.hlsTitle,
                    hooks.failure,
                    timeouts
                )
                else RangeByteSource(url, hooks.failure, timeouts = timeouts, fillLimit = 1_048_576L)
                // Bytes buffered so far, for the log when the entry is consumed; other source
                // types report 0.
                val buffered: () -> Int = when (source) {
                    is RangeByteSource -> source::buffered
                    is RoutedLiveSource -> source::buffered
                    else -> ({ 0 })
                }
                source.start()
                slot.put(WarmSlot.Entry(url.href, live, source, hooks, System.nanoTime() / 1_000_000, buffered))
                log("warm open live=$live limitBytes=${if (live) 0L else 1_048_576L}")
            } catch (e: Throwable) {
                log("warm failed kind=${e.javaClass.simpleName}")
            }
        }
        return true
    }

    override fun releaseWarm() {
        lane.execute { slot.release("RELEASE") }
    }

    private fun consumeWarm(
        w: WarmSlot.Entry, live: Boolean, handle: Active,
        onTitle: (String) -> Unit,
        onHlsTitle: (String?, String?, String?) -> Unit,
        failedOnce: (StreamErrorFacts) -> Unit
    ) {
        // bind returns a failure that happened while the source sat warm; it is reported last,
        // after the title replay.
        val gap = w.hooks.bind(onTitle, onHlsTitle, failedOnce)
        val source = w.source
        val buffered = w.buffered()
        var dropped = 0
        when (source) {
            is RangeByteSource -> source.lift()
            is RoutedLiveSource -> dropped = source.keepNewest(65_536)
            else -> Unit
        }
        // Replays the last title seen while warm, since its event went to the warm hooks.
        w.hooks.lastTitle?.let(onTitle)
        log("warm consumed live=$live ageMs=${System.nanoTime() / 1_000_000 - w.startedAt} bufferedBytes=$buffered droppedBytes=$dropped")
        if (gap != null) failedOnce(gap)
    }

    private fun cancel(a: Active) {
        a.session.cancel()
        a.source.close()
        // The flush drops audio the cancelled session had already queued.
        out?.flush()
    }

    fun simulateDrop() = lane.execute { current?.source?.simulateDrop() }

    override fun pause() = lane.execute {
        paused = true;
        out?.pause()
    }

    override fun resume() = lane.execute {
        paused = false;
        out?.resume()
    }

    override fun seek(session: Long, ms: Long) = lane.execute {
        // Ignore seeks meant for a session that is no longer current.
        val a = current ?: return@execute
        if (a.id != session) return@execute
        a.session.seek(ms);
        // Flushing drops audio decoded before the seek point.
        out?.flush()
    }

    // Closing the output makes the next open create a new one on the currently selected device.
    override fun stop() = lane.execute {
        slot.release("STOP")
        current?.let(
            ::cancel
        ); draining?.let(::cancel)
        current = null; draining = null; paused = false
        out?.close(); out = null
    }

    companion object {
        /** Name of the decode thread. */
        const val DECODE_THREAD = "oc-audio-decode"

        /**
         * Fragment then query are cut off before the case-insensitive check, so "a/x.M3U8?t=1#f"
         * is HLS and "a/x.m3u8.mp3" is not.
         */
        fun isHlsPath(href: String): Boolean {
            val clean = href.substringBefore('#').substringBefore('?')
            return clean.lowercase().endsWith(".m3u8")
        }
    }
}
