/*
 * Tests the radio recording jobs on a clock held in an AtomicLong. RecordingsController saves
 * schedules into RecordingDb. RecordingScheduler.tick turns due or already ended occurrences into
 * recording rows through RecordingEngine. RecordingFinalizer writes the finished parts as mka
 * files with chapters. Every field is built fresh for each test over one temp folder and all of
 * them read now::get, so moving `now` moves the engine, the controller and any scheduler together.
 * A save only succeeds after terms.accept, and Notices and Inhibit keep what the scheduler reports
 * for the assertions.
 */
package com.talsatix.desktop.record

import com.talsatix.app.direct
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.audio.MediaServer
import com.talsatix.desktop.PrivateBus
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.power.SleepInhibit
import com.talsatix.desktop.session.SystemStoreClock
import com.talsatix.desktop.startProgram
import com.talsatix.desktop.store.DesktopStore
import com.talsatix.shared.store.AccountId
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Scheduling, recording on time, missed occurrences and refusals, on a fake clock. */
class RecordingJobsTest {
    private val dir = Files.createTempDirectory("record")
    /**
     * The clock starts at 09:00 UTC on 2030-01-07, one hour before the draft's 10:00 slot; tests
     * move it with set and addAndGet instead of sleeping.
     */
    private val now = AtomicLong(at("2030-01-07T09:00:00Z"))
    private val db = RecordingDb(dir.resolve("recordings.db"))
    private val engine = RecordingEngine(AppDirs(dir, dir, dir), db, direct, clock = now::get)
    private val settings = HashMap<String, String>()
    /**
     * The terms read and write the plain map above, so an acceptance exists only inside this test
     * instance.
     */
    private val terms = RecordingTerms({ settings[it] }, { k, v -> settings[k] = v })
    private val notices = Notices()
    private val controller = RecordingsController(db, engine, terms, { "acct" }, direct, direct, notices, clock = now::get)
    private val server = MediaServer()
    /**
     * A one-time slot from 10:00 to 11:00 UTC on 2030-01-07 for station night-fm; tests derive
     * their variants with copy.
     */
    private val draft = ScheduleDraft(
        "st1", "night-fm", "Night FM", null, "UTC", "10:00", "11:00", "2030-01-07", Repeat.ONCE, 0, false, "Late show",
    )

    @AfterTest
    fun tearDown() {
        // Stops any running recording before the database it writes to is closed.
        engine.stopAll()
        server.close()
        db.close()
    }

    private fun at(iso: String) = Instant.parse(iso).toEpochMilli()

    /**
     * Calls schedule for a new draft or update for a given id and returns what the callback
     * stored; out!! relies on the callback having run before the call returns, which the direct
     * executors handed to the controller allow.
     */
    private fun save(d: ScheduleDraft, id: String? = null): ScheduleResult {
        var out: ScheduleResult? = null
        if (id == null) controller.schedule(d) { out = it } else controller.update(id, d) { out = it }
        return out!!
    }

    /**
     * lastTick seeds what TickStore reports as the previous tick, so a test can say when the
     * program last ran; the writer drops whatever the scheduler stores.
     */
    private fun scheduler(stations: StationReader, inhibit: SleepInhibit = Inhibit(), lastTick: Long? = null) = RecordingScheduler(
        db, engine, { "acct" }, stations, inhibit, notices,
        TickStore({ lastTick }, {}), { terms.accepted("acct") }, now::get,
    )

    @Test
    fun `saving a schedule answers NeedsConsent, Ok, TooLong, Overlap and Invalid`() {
        // Before terms.accept the controller answers NeedsConsent and stores nothing.
        assertEquals(ScheduleResult.NeedsConsent, save(draft))
        terms.accept("acct")
        val first = save(draft) as ScheduleResult.Ok
        // 10:00 to 23:30 is thirteen and a half hours, which is refused as TooLong.
        assertEquals(ScheduleResult.TooLong, save(draft.copy(endLocal = "23:30")))
        // Accepted even though it shares 10:30 to 11:00 with the first schedule.
        assertTrue(save(draft.copy(startLocal = "10:30", endLocal = "12:00")) is ScheduleResult.Ok)
        // 10:45 to 11:00 lies inside both saved slots and is refused as Overlap.
        assertEquals(ScheduleResult.Overlap, save(draft.copy(startLocal = "10:45")))
        // An unknown zone id, and below an update of an id that is not stored, both give Invalid.
        assertEquals(ScheduleResult.Invalid, save(draft.copy(zone = "Nowhere/Land")))
        assertEquals(ScheduleResult.Invalid, save(draft, id = "not-a-schedule"))
        controller.deleteSchedule(first.id)
        assertTrue(save(draft.copy(startLocal = "10:45")) is ScheduleResult.Ok, "a deleted schedule frees its slot")
        // Two rows remain, the 10:30 and the new 10:45 schedule; the refused drafts left nothing
        // behind.
        assertEquals(2, db.schedules("acct").size)
    }

    @Test
    fun `a due occurrence records the stand-in's icy stream and finalises to mka with chapters`() {
        AudioTestMedia.natives()
        // The StubServer serves stubs/fixture.json and is closed by use once records returns; its
        // transport for the tunewell.example host feeds the station reader.
        StubServer(Files.readString(Path.of("stubs/fixture.json"))).use { stub ->
            records(stationReaderOver(stub.transport("tunewell.example"), "https://tunewell.example"))
        }
    }

    /**
     * Follows one occurrence through its whole life: the tick at 10:00:01 starts it, two song
     * titles become TITLE markers, the clock reaching 10:05 ends it, and the finalizer leaves one
     * mka carrying those titles as chapters.
     */
    private fun records(stations: StationReader) {
        terms.accept("acct")
        // Ends at 10:05, so the occurrence lasts five minutes.
        val id0 = (save(draft.copy(endLocal = "10:05")) as ScheduleResult.Ok).id
        // One second into the slot, so the tick finds the occurrence due.
        now.set(at("2030-01-07T10:00:01Z"))
        val inhibit = Inhibit()
        val scheduler = scheduler(stations, inhibit)
        scheduler.tick()
        val rec = db.recordings("acct").single()
        assertEquals(id0, rec.scheduleId)
        assertEquals(RecState.RECORDING, rec.state)
        assertEquals(listOf(rec.id), notices.started)
        assertTrue(inhibit.held)

        // Each TITLE marker as its text and its offset in ms from the recording's start.
        fun titles() = db.markers(rec.id).filter { it.kind == MarkerKind.TITLE }.map { it.text to it.atMs }
        awaitTrue { titles().isNotEmpty() }
        // The second title is stamped at 20 000 ms, the same step as this move of the clock, as
        // the assertion below expects.
        now.addAndGet(20_000)
        awaitTrue { titles().size == 2 }
        assertEquals(listOf(FIRST to 0L, SECOND to 20_000L), titles())
        // At the slot's end the recording stops and finalises with no further tick; the test only
        // waits for READY.
        now.set(at("2030-01-07T10:05:00Z"))
        awaitTrue { db.recording(rec.id)?.state == RecState.READY }

        val done = db.recording(rec.id)!!
        val file = Path.of(done.file!!)
        assertEquals("recording.mka", file.fileName.toString())
        assertEquals(false, done.basic)
        // The part- files are removed after finalising, which can trail the READY state, hence the
        // wait.
        awaitTrue { Files.list(file.parent).use { s -> s.noneMatch { it.fileName.toString().startsWith("part-") } } }
        val back = RecordingFinalizer.inspect(file)
        assertEquals(listOf(FIRST, SECOND), back.chapterTitles)
        assertEquals("pcm_s16le", back.codec)
        // A tick with nothing recording releases the inhibit.
        scheduler.tick()
        assertTrue(!inhibit.held, "the hold goes once nothing records")
    }

    @Test
    fun `an occurrence that ended while the app was closed becomes one MISSED row and one notice`() {
        terms.accept("acct")
        save(draft)
        // At 12:00 the 10:00 to 11:00 occurrence is over, and lastTick at 09:30 says the program
        // last ran before it began.
        now.set(at("2030-01-07T12:00:00Z"))
        val scheduler = scheduler({ StationNow(null, false) }, lastTick = at("2030-01-07T09:30:00Z"))
        scheduler.tick()
        // A second tick 15 s later must add no further row or notice, which single() and the
        // one-element list check.
        now.addAndGet(15_000)
        scheduler.tick()
        val missed = db.recordings("acct").single()
        assertEquals(RecState.MISSED, missed.state)
        assertEquals(RecReason.APP_NOT_RUNNING, missed.reason)
        // One notice for a count of one, with asleep false.
        assertEquals(listOf(1 to false), notices.missed)
    }

    @Test
    fun `a recording missed while the program was closed is told in a notice when it starts again`() {
        val home = dir.resolve("home")
        // AppDirs resolved as on Linux, with every XDG home pointed below `home`, so the launched
        // program opens the same store and recordings.db.
        val dirs = AppDirs.resolve("Linux", listOf("DATA", "CACHE", "STATE", "CONFIG").associate { "XDG_${it}_HOME" to "$home/${it.lowercase()}" }, "$home")
        // Real wall time, since the launched program reads its own clock and not the test's.
        val at = System.currentTimeMillis()
        // As the program left its files: the terms accepted, its last tick two hours ago, a one-time recording an hour ago.
        DesktopStore.open(dirs, SystemStoreClock, Random(1)).let { s ->
            RecordingTerms({ s.store.setting(AccountId.DEVICE, it) }, { k, v -> s.store.putSetting(AccountId.DEVICE, k, v, false) }).accept("device")
            // Marks the last tick 7 200 000 ms, two hours, before now.
            s.store.putSetting(AccountId.DEVICE, "record.lastTickAt", "${at - 7_200_000}", false)
            s.driver.close()
        }
        // The occurrence began 3 600 000 ms, an hour, before now, in UTC.
        val start = Instant.ofEpochMilli(at - 3_600_000).atZone(ZoneOffset.UTC)
        RecordingDb(dirs.local.resolve("recordings.db")).use {
            // %tR formats hour:minute, so the one-time slot runs from an hour ago to half an hour
            // ago and ended after the stored last tick.
            it.upsertSchedule(ScheduleRow("s1", "device", "st1", "night-fm", "Night FM", null, "UTC", "%tR".format(start), "%tR".format(start.plusMinutes(30)),
                "${start.toLocalDate()}", Repeat.ONCE, 0, false, "Late show", null, false, at, true, false, at - 7_200_000, at - 7_200_000))
        }
        StubServer(origin = true).use {
            PrivateBus().use { bus ->
                bus.start("dunst")
                val app = startProgram(home, bus = bus)
                try {
                    // Allows up to 90 s for the program to start, count the missed occurrence and
                    // post its notice.
                    awaitTrue(90_000) { "1 recording was missed" in bus.run("dunstctl", "history") }
                } finally {
                    // The program is destroyed even when the wait fails, so no process outlives
                    // the test.
                    app.destroy()
                    app.waitFor(30, TimeUnit.SECONDS)
                }
            }
        }
    }

    @Test
    fun `parts whose rate changes become two items and the first keeps only its own chapters`() {
        AudioTestMedia.natives()
        // Two parts: one second at 22050 Hz, then two seconds at 44100 Hz, written as part-001.raw
        // and part-002.raw.
        val parts = listOf(22050 to 1.0, 44100 to 2.0).mapIndexed { i, (rate, seconds) ->
            Files.write(dir.resolve("part-00${i + 1}.raw"), AudioTestMedia.wav(seconds, rate))
        }
        // Title markers at 0 ms and 2000 ms; the second falls after the first part's single
        // second.
        val marks = listOf(0L to FIRST, 2_000L to SECOND).map { (at, text) -> MarkerRow("r", at, MarkerKind.TITLE, text, null) }
        val items = RecordingFinalizer.finalize(dir, parts, marks, 3_000)
        // The change of rate splits the output into two files, the second with a -2 suffix.
        assertEquals(listOf("recording.mka", "recording-2.mka"), items.map { it.file.fileName.toString() })
        // Only the 0 ms title falls within the first item's one second.
        assertEquals(listOf(FIRST), RecordingFinalizer.inspect(items[0].file).chapterTitles)
    }

    @Test
    fun `a ledger left by a newer version is refused and kept as it is`() {
        val file = dir.resolve("newer.db")
        // Sets the SQLite user_version to 99 straight through JDBC, a schema number RecordingDb
        // refuses.
        java.sql.DriverManager.getConnection("jdbc:sqlite:$file").use { c -> c.createStatement().use { it.execute("PRAGMA user_version = 99") } }
        RecordingDb(file).use { assertFailsWith<IllegalStateException> { it.schedules("acct") } }
        // Only newer.db is left under that prefix: the refused file is neither renamed nor joined
        // by a copy.
        assertEquals(listOf("newer.db"), Files.list(dir).map { it.fileName.toString() }.filter { it.startsWith("newer") }.toList())
    }

    @Test
    fun `a dash stream and an encrypted hls playlist are refused`() {
        // A request covering the next ten minutes of the test clock for the given stream URL.
        fun request(url: String) = RecordRequest(
            "acct", null, now.get(), now.get() + 600_000, "st1", "night-fm", "Night FM", null, "Late show", url,
        )
        // The .mpd stream fails at start with DRM_PROTECTED.
        val dash = engine.start(request("${server.base}/live/manifest.mpd"))
        assertEquals(RecReason.DRM_PROTECTED, (dash as StartResult.Failed).reason)

        // A one-segment HLS playlist with an EXT-X-KEY line using AES-128.
        server.bytes(
            "/enc.m3u8",
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"key\"\n#EXTINF:2,\ns1.aac\n".toByteArray(),
            "application/vnd.apple.mpegurl",
        )
        // This one starts and only fails once the playlist is read, so the test waits for the
        // FAILED row.
        val hls = engine.start(request("${server.base}/enc.m3u8")) as StartResult.Started
        awaitTrue { db.recording(hls.id)?.state == RecState.FAILED }
        assertEquals(RecReason.DRM_PROTECTED, db.recording(hls.id)!!.reason)
        // The failed recording leaves no folder behind.
        assertTrue(!Files.exists(engine.dirOf(hls.id)))
    }

    private companion object {
        const val FIRST = "Night Owls - Dont Sleep"
        const val SECOND = "Quiet Band - Slow Song"
    }

    /**
     * Keeps the ids of started recordings and each missed call as (count, asleep); ready and
     * failed are ignored.
     */
    private class Notices : RecordingNotices {
        val started = ArrayList<String>()
        val missed = ArrayList<Pair<Int, Boolean>>()
        override fun started(row: RecordingRow) { started += row.id }
        override fun ready(row: RecordingRow) {}
        override fun failed(row: RecordingRow) {}
        override fun missed(count: Int, asleep: Boolean) { missed += count to asleep }
    }

    private class Inhibit : SleepInhibit {
        /**
         * Volatile because it may be written off the test thread while the test reads it.
         */
        @Volatile var held = false
        override fun hold(why: String): Boolean { held = true; return true }
        override fun release() { held = false }
    }
}
