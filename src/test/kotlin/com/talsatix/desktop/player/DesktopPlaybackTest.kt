/*
 * Tests DesktopPlayback end to end, using the real audio engine writing to NullOutputs and WAV
 * episodes that each test generates and a local MediaServer serves. The core lives on a single
 * "test-main" thread, and store writes go through their own lane. The helpers hop onto main to
 * read core state and wait for the position to move, because a playing flag alone does not prove
 * that sound is advancing. The tests cover queue moves, restoring the last place in a fresh
 * player, speed and skip steps, a sleep timer at item end, and a live stream that drops and
 * reconnects.
 */
package com.talsatix.desktop.player

import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.audio.AudioTestMedia.url
import com.talsatix.desktop.audio.AudioTestMedia.wav
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.MediaServer
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.awaitTrue
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.InMemoryPlaybackStore
import com.talsatix.shared.store.RecordKind
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** DesktopPlayback over the real engine and NullOutputs, with episodes made at test time on a local server. */
class DesktopPlaybackTest {
    private val server = MediaServer()
    /**
     * The thread is named so that isMainThread can recognise it.
     */
    private val main = Executors.newSingleThreadExecutor { Thread(it, "test-main") }
    private val storeLane = Executors.newSingleThreadExecutor()
    private val store = InMemoryPlaybackStore()
    private val texts = PlayerTexts("reconnecting", "unreachable", "episode unplayable", "chapter unplayable")
    /**
     * These lists are synchronized because onPlay and onLine run on player threads while the test
     * thread reads the lists.
     */
    private val played = Collections.synchronizedList(ArrayList<String>())
    private val lines = Collections.synchronizedList(ArrayList<String>())
    /**
     * Every player built, with its engine, so tearDown can close them all; the tests themselves
     * never close a player.
     */
    private val players = ArrayList<Pair<DesktopPlayback, DesktopAudioEngine>>()

    @BeforeTest
    fun setUp() = AudioTestMedia.natives()

    @AfterTest
    fun tearDown() {
        // Each player is closed before its engine is stopped; the server and both executors go
        // after that.
        players.forEach { (p, e) -> p.close(); e.stop() }
        server.close()
        main.shutdownNow()
        storeLane.shutdownNow()
    }

    private fun player(): DesktopPlayback {
        val engine = DesktopAudioEngine(NullOutputs(true), log = {})
        // onPlay records each item id as it starts, which the first test compares with its order
        // of moves; onLine collects the log lines that the reconnect test checks.
        val p = DesktopPlayback(
            engine = engine, store = store, texts = texts,
            onPlay = { item, _ -> played += item.id },
            mainExecutor = main, storeExecutor = storeLane,
            isMainThread = { Thread.currentThread().name == "test-main" },
            onLine = { lines += it },
        )
        players += p to engine
        return p
    }

    private fun episode(n: Int, seconds: Double): PlayableItem {
        // Each episode is a fresh WAV of the given length served at /epN.wav; its id is
        // "podcast_episode:epN".
        server.bytes("/ep$n.wav", wav(seconds))
        return PlayableItem(
            "podcast_episode:ep$n", PlayableKind.PODCAST_EPISODE, "Episode $n", "Show",
            url("${server.base}/ep$n.wav"), ref = PlayRef(RecordKind.EPISODE, "ep$n", "show"),
        )
    }

    private fun onMain(block: () -> Unit) {
        val done = CountDownLatch(1)
        // main is single-threaded, so once this block runs, every task queued before it has run as
        // well.
        main.execute { block(); done.countDown() }
        done.await(5, TimeUnit.SECONDS)
    }

    /** Whether the core has been told that sound comes out (read on main, where the core lives). */
    private fun DesktopPlayback.audible(): Boolean {
        var on = false
        onMain { on = core.snapshot().audible }
        return on
    }

    /**
     * All four conditions must hold: the same item, playing, past ms, and the core told that sound
     * comes out.
     */
    private fun DesktopPlayback.playingPast(id: String, ms: Long) =
        now?.mediaId == id && now?.playing == true && positionMs() > ms && audible()

    /** Waits for [item] to sound: the core heard it play and its position moves on from there. */
    private fun DesktopPlayback.awaitSounding(item: PlayableItem) {
        awaitTrue { now?.mediaId == item.id && now?.playing == true && audible() }
        // Playing and audible are not enough on their own, so the wait also requires the position
        // to move 150 ms past this reading.
        val from = positionMs()
        awaitTrue { positionMs() > from + 150 }
    }

    @Test
    fun `a list plays, next and previous move, and the place is restored at the next start`() {
        val one = episode(1, 3.0)
        val two = episode(2, 4.0)
        val p = player()
        p.play(listOf(one, two), 0)
        p.awaitSounding(one)
        // queueCurrent + 1 is 1 here, the second episode.
        p.playAt(p.queueCurrent + 1)
        p.awaitSounding(two)
        assertEquals(one, p.previousItem)
        p.playPrevious()
        p.awaitSounding(one)
        p.playAt(1)
        // playAt(1) has moved back to episode two, and this seek to 1,500 ms applies to it.
        p.seekTo(1_500, SeekBy.SLIDER)
        awaitTrue { p.playingPast(two.id, 1_500) }
        p.toggle()
        awaitTrue { p.now?.playing == false }
        // kept is the paused position the second player has to restore.
        val kept = p.positionMs()
        // The empty main task and the empty store task drain both lanes, so the paused place is
        // written before the second player reads the shared store.
        onMain { }
        storeLane.submit { }.get()
        // One start per move: one, two, back to one through previous, then two by index.
        assertEquals(listOf(one.id, two.id, one.id, two.id), played.toList())

        val next = player()
        next.restoreLast(AccountId.DEVICE)
        awaitTrue { next.now?.restored == true && next.positionMs() > 0 }
        assertEquals(two.id, next.now?.mediaId)
        assertEquals(1 to 2, next.queueCurrent to next.queueCount)
        // The restored position has to be within 100 ms of kept.
        assertEquals(kept.toDouble(), next.positionMs().toDouble(), 100.0)
        next.toggle()
        awaitTrue { next.playingPast(two.id, kept + 200) }
        // restored clears once playback resumes.
        assertEquals(false, next.now?.restored)
    }

    @Test
    fun `speed steps and skips move the position`() {
        val long = episode(3, 12.0)
        val p = player()
        p.skip.setBack(1)
        p.skip.setForward(3)
        p.play(listOf(long), 0)
        awaitTrue { p.playingPast(long.id, 200) }
        // The first speed step of at least 2x; at that speed, one second of wall time should move
        // the position more than 1,500 ms.
        val fast = SPEED_STEPS.first { it >= 2f }
        p.setSpeed(fast)
        // The test also waits for speedAllowed, so the rate is known to be in effect before the
        // timing starts.
        awaitTrue { p.now?.speed == fast && p.now?.speedAllowed == true }
        val from = p.positionMs()
        Thread.sleep(1_000)
        assertTrue(p.positionMs() - from > 1_500, "at ${fast}x one second moved ${p.positionMs() - from} ms")
        p.setSpeed(1f)
        val before = p.positionMs()
        p.skip(SkipDir.FORWARD)
        // A forward skip at 1x has to land at least 2,800 ms past the position read just before
        // it.
        awaitTrue { p.positionMs() >= before + 2_800 }
        val ahead = p.positionMs()
        p.skip(SkipDir.BACK)
        // The back skip has to land at least 300 ms short of where the forward skip ended, even
        // though playback keeps moving meanwhile.
        awaitTrue { p.positionMs() < ahead - 300 }
    }

    @Test
    fun `the sleep timer set for the end of the item stops playback there`() {
        val one = episode(4, 1.0)
        val two = episode(5, 3.0)
        val p = player()
        p.play(listOf(one, two), 0)
        // The timer is set on main, where the core lives; episode one lasts only 1 s, so its end
        // comes quickly.
        onMain { p.sleep.atItemEnd() }
        // The queue moves on to episode two but stays paused.
        awaitTrue { p.now?.mediaId == two.id && p.now?.playing == false }
        Thread.sleep(500)
        // After 500 ms the position is still 0, so episode two never started.
        assertEquals(0L, p.positionMs())
        // The timer clears once it has fired.
        assertEquals(null, p.sleep.ui)
        assertEquals(listOf(one.id), played.toList())
    }

    @Test
    fun `a live stream that drops reconnects and says so meanwhile`() {
        val requests = AtomicInteger()
        server.handle("/live") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/wav")
            // A response length of 0 makes the server send a chunked body of unknown length, as a
            // live stream would.
            ex.sendResponseHeaders(200, 0)
            // The first connection drops after a second; the next one goes on.
            val again = requests.incrementAndGet() > 1
            // runCatching keeps a write failure from ending the handler with an error when the
            // player drops the connection.
            runCatching { ex.responseBody.write(wav(if (again) 20.0 else 1.0)) }
        }
        val station = PlayableItem("radio:night", PlayableKind.RADIO, "Night FM", null, url("${server.base}/live"))
        val p = player()
        p.play(station)
        awaitTrue { p.now?.subtitle == texts.reconnecting }
        awaitTrue { requests.get() >= 2 }
        awaitTrue { p.now?.subtitle == null && p.now?.playing == true }
        // The in_ms timings vary from run to run, so each line is compared only up to " in_ms".
        assertEquals(listOf("reconnect attempt=1", "stream back after_attempts=1"), lines.map { it.substringBefore(" in_ms") })
    }
}
