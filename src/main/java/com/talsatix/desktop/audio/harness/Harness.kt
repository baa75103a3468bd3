/*
 * Plays one item through the desktop audio engine and player and prints timestamped measurements
 * for native loading, first sound, stream titles, seek round trips and a final summary. run()
 * loads the natives and wraps the audio outputs so that the created AudioOut is captured. It
 * builds the engine and DesktopPlayback on a single-threaded main executor and chains watch() in
 * front of the engine's existing listener. It then starts timer threads for drops and seeks and
 * polls until the deadline passes or finished is set. The listener, timer and polling threads
 * share state only through the volatile and atomic fields, which the summary reads at the end.
 */
package com.talsatix.desktop.audio.harness

import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.audio.out.AudioOut
import com.talsatix.desktop.audio.out.AudioOutputs
import com.talsatix.desktop.audio.out.JavaSoundOutputs
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.audio.out.OutputDevice
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.player.EngineEvent
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.store.InMemoryPlaybackStore
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Plays one item through the desktop audio stack ([DesktopAudioEngine] driven
 * by [DesktopPlayback]) and prints timestamped measurements to stdout.
 *
 * Measurement lines:
 * - `native_load_ms=…` time to load the natives
 * - `firstsound opened_ms=… playing_ms=… …` time to first sound
 * - `title …` stream titles with their source
 * - `SEEK#i from_pos_s= target_s= landed_pos_s= seek_call_ms= seek_to_seeked_ms=`
 *   seek roundtrips
 * - `player reconnect…` the player's reconnect lines
 * - `summary status= decoded_s= wall_s= frames_out= underruns= reconnects= errors= titles=`
 */
internal class Harness(
    val item: PlayableItem,
    val tag: String,
    val durationS: Double,
    val seekTest: Boolean,
    val firstSoundOnly: Boolean,
    val dropAt: List<Double>,
    val deviceless: Boolean,
) {
    /**
     * Every sec() timestamp, including the drop and seek times passed to schedule(), is measured
     * from construction rather than from the start of playback.
     */
    private val t0 = System.nanoTime()
    private fun sec(): Double = (System.nanoTime() - t0) / 1e9
    private fun Double.f1(): String = "%.1f".format(Locale.ROOT, this)

    /**
     * Synchronized because engine, player and timer threads all log. The flush makes each line
     * appear at once even when stdout is piped.
     */
    @Synchronized
    private fun line(msg: String) {
        val s = "[%s t=%.2f] %s".format(Locale.ROOT, tag, sec(), msg)
        println(s)
        System.out.flush()
    }

    /** Result lines without the tag and time prefix (native_load_ms, title, SEEK#). */
    @Synchronized
    private fun raw(msg: String) {
        println(msg)
        System.out.flush()
    }

    private val reconnects = AtomicInteger()
    private val errors = AtomicInteger()
    private val titles = LinkedHashSet<String>()
    /**
     * A value of -1 in playingAt or openedAt means that event has not been seen yet, so watch()
     * records only the first occurrence of each.
     */
    @Volatile private var play0 = 0.0
    @Volatile private var playingAt = -1.0
    @Volatile private var openedAt = -1.0
    /**
     * Zero means no Seeked event has arrived since runSeeks last reset it.
     */
    @Volatile private var seekedAtNs = 0L
    @Volatile private var finished = false
    /**
     * Set by the outputs wrapper when the engine creates its output. If it stays null, the summary
     * reports 0 frames and 0 underruns.
     */
    @Volatile private var out: AudioOut? = null

    fun run(): Int {
        val dirs = AppDirs.current()
        dirs.ensure()
        val nativeStart = System.nanoTime()
        Natives.load(dirs)
        raw("native_load_ms=" + ((System.nanoTime() - nativeStart) / 1e6).f1())

        // Deviceless runs use the null outputs instead of Java Sound.
        val realOutputs = if (deviceless) NullOutputs(true) else JavaSoundOutputs()
        // Delegates to the real outputs and keeps the last created AudioOut so that framesPlayed
        // and underruns can be read after stopping.
        val outputs = object : AudioOutputs {
            override fun outputs() = realOutputs.outputs()
            override fun create(device: OutputDevice?) = realOutputs.create(device).also { out = it }
        }

        val engine = DesktopAudioEngine(outputs, { line("engine $it") })
        // Playback calls run on one dedicated thread, which isMainThread checks against.
        val mainThread = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "harness-main").apply { isDaemon = true }
        }
        var mainThreadRef: Thread? = null
        // This is the first task on a single-thread executor, so mainThreadRef is assigned before
        // any playback task runs there and isMainThread compares against it.
        mainThread.execute { mainThreadRef = Thread.currentThread() }
        val storeThread = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "harness-store").apply { isDaemon = true }
        }

        val playback = DesktopPlayback(
            engine = engine,
            store = InMemoryPlaybackStore(),
            texts = PlayerTexts("reconnecting", "unreachable", "episode unplayable", "chapter unplayable"),
            mainExecutor = mainThread,
            storeExecutor = storeThread,
            isMainThread = { Thread.currentThread() === mainThreadRef },
            onLine = ::playerLine,
        )

        // Chaining keeps the existing listener working. watch() sees each event first.
        val userListener = engine.listener
        engine.listener = { event ->
            watch(event, engine)
            userListener(event)
        }

        // The URL is cut at the query string and to 100 characters.
        line("start kind=${item.kind} url=${item.source.href.substringBefore('?').take(100)} duration=${durationS}s out=${if (deviceless) "null" else "java"} pid=${ProcessHandle.current().pid()}")
        val start = sec()
        play0 = start
        onMain(mainThread) { playback.play(listOf(item), 0) }

        // Each drop gets its own timer thread and fires at that many seconds after construction.
        for (drop in dropAt) schedule(drop) {
            line("drop")
            engine.simulateDrop()
        }
        // Seeking is skipped for live items, and the seek test starts 4 seconds after
        // construction.
        if (seekTest && !item.kind.isLive()) schedule(4.0) { runSeeks(playback, mainThread) }

        val deadline = start + durationS
        // Polls every 50 ms. finished is set only in first-sound-only mode.
        while (sec() < deadline && !finished) Thread.sleep(50)

        val wall = sec() - start
        val timeToPlay = playingAt >= 0   // negative sentinel means we never reached playing
        onMain(mainThread) { playback.stop() }
        // Gives the stop a moment to settle before frame counts are read.
        Thread.sleep(300)

        // decoded_s assumes 48,000 frames per second, so 96,000 frames prints 2.0.
        val frames = out?.framesPlayed ?: 0L
        line(
            "summary status=${if (timeToPlay) "OK" else "FAILED"} decoded_s=${(frames.toDouble() / 48_000).f1()} " +
                "wall_s=${wall.f1()} frames_out=$frames underruns=${out?.underruns ?: 0} " +
                "reconnects=${reconnects.get()} errors=${errors.get()} titles=${titles.size}"
        )
        playback.close()
        engine.stop()
        // Exit code 0 means playback reached Playing, and 3 means it never did.
        return if (timeToPlay) 0 else 3
    }

    /**
     * Blocks the caller until the block has run on the executor. The finally releases the latch
     * even if the block throws. Calling this from harness-main itself would never return, because
     * the block would queue behind the current task.
     */
    private fun onMain(main: java.util.concurrent.Executor, block: () -> Unit) {
        val done = CountDownLatch(1)
        main.execute { try { block() } finally { done.countDown() } }
        done.await()
    }

    /**
     * If atSec has already passed, the block runs at once. Otherwise the thread polls in 20 ms
     * steps.
     */
    private fun schedule(atSec: Double, block: () -> Unit) {
        Thread({
            while (sec() < atSec) Thread.sleep(20)
            block()
        }, "harness-timer").apply { isDaemon = true }.start()
    }

    private fun playerLine(msg: String) {
        // Any player line starting with "reconnect" counts toward the summary's reconnects.
        if (msg.startsWith("reconnect")) reconnects.incrementAndGet()
        line("player $msg")
    }

    private fun watch(event: EngineEvent, engine: DesktopAudioEngine) {
        when (event) {
            is EngineEvent.Opened -> if (openedAt < 0) openedAt = sec()
            is EngineEvent.Playing -> if (playingAt < 0) {
                playingAt = sec()
                val fs = engine.streamFacts()
                line(
                    "firstsound opened_ms=${((openedAt - play0) * 1000).f1()} playing_ms=${((playingAt - play0) * 1000).f1()} " +
                        "firstbyte_ms=${fs?.firstByteMs ?: "n/a"} codec=${fs?.codec} profile=${fs?.profile} bitrate=${fs?.bitrate}"
                )
                // In first-sound-only mode the run ends shortly after the first sound.
                if (firstSoundOnly) Thread {
                    // The 300 ms delay lets a little audio play before the main loop sees finished
                    // and ends the run.
                    Thread.sleep(300)
                    finished = true
                }.start()
            } else line("playing again")
            is EngineEvent.Buffering -> line("buffering")
            is EngineEvent.Title -> {
                // The raw title is preferred. Otherwise "artist - title" is used with missing
                // parts dropped, which yields an empty string when both are null.
                val text = event.raw ?: listOfNotNull(event.artist, event.title).joinToString(" - ")
                // A repeated title is printed only once, so the summary's titles value is the
                // count of distinct texts.
                if (titles.add(text)) raw("title t=${sec().f1()} src=${event.source} \"$text\"")
            }
            is EngineEvent.Seeked -> seekedAtNs = System.nanoTime()
            is EngineEvent.Failed -> {
                errors.incrementAndGet()
                line("failed ${event.facts}")
            }
            is EngineEvent.Ended -> line("ended")
        }
    }

    private fun runSeeks(playback: DesktopPlayback, main: java.util.concurrent.Executor) {
        var duration = 0L
        // A missing current item or an unknown duration leaves 0, which skips the test.
        onMain(main) { duration = playback.now?.durationMs ?: 0L }
        if (duration <= 0L) {
            line("seek test skipped: unknown duration");
            return
        }
        // Three roundtrips: to the middle, back to 10%, then forward to 75%.
        val targets = listOf(duration / 2, duration / 10, duration * 3 / 4)
        for ((i, target) in targets.withIndex()) {
            var from = 0L
            // Reset before the call so that only a Seeked event after this seek ends the wait
            // below.
            seekedAtNs = 0
            val call = System.nanoTime()
            onMain(main) {
                from = playback.positionMs()
                playback.seekTo(target, SeekBy.SLIDER)
            }
            val callMs = (System.nanoTime() - call) / 1e6
            // Waits up to 15 seconds. A timeout is reported as seek_to_seeked_ms=-1.0.
            val waitUntil = System.nanoTime() + 15_000_000_000L
            while (seekedAtNs == 0L && System.nanoTime() < waitUntil) Thread.sleep(5)
            // Measured from before the onMain call, so the round trip includes the time spent
            // queuing on the main thread and in the seek call.
            val roundtripMs = if (seekedAtNs == 0L) -1.0 else (seekedAtNs - call) / 1e6
            var landed = 0L
            onMain(main) { landed = playback.positionMs() }
            raw(
                "SEEK#${i + 1} from_pos_s=${(from / 1000.0).f1()} target_s=${(target / 1000.0).f1()} " +
                    "landed_pos_s=${(landed / 1000.0).f1()} seek_call_ms=${callMs.f1()} seek_to_seeked_ms=${roundtripMs.f1()}"
            )
            // Pauses between seeks so that each landing position is read before the next seek
            // starts.
            Thread.sleep(1500)
        }
    }
}
