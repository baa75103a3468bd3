/*
 * Runs transcription end to end: speech made with espeak-ng is transcribed by the small test
 * model, the run pauses when the user comes back, resumes from the stored checkpoint, is indexed
 * for local search and is merged into the episode record. The queue gets its downloads from a
 * memory store and publisher transcripts from a fake transport. Direct executors make each poke
 * finish before it returns. Removal of stale transcripts and sign-out wiping are checked at the
 * ends.
 */
package com.talsatix.desktop.transcribe

import com.talsatix.app.direct
import com.talsatix.app.search.LocalHit
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.desktop.search.LocalIndex
import com.talsatix.desktop.transcribe.engine.Pcm16kReader
import com.talsatix.desktop.transcribe.engine.WhisperEngine
import com.talsatix.desktop.transcribe.engine.WindowEngine
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.download.DownloadFailure
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptSource
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class TranscribeQueueTest {
    private val root = createTempDirectory("queue")

    @AfterTest
    fun clean() {
        root.toFile().deleteRecursively()
    }

    @Test
    fun aDownloadedEpisodeIsTranscribedWithCheckpointsAndJoinsItsRecord() {
        AudioTestMedia.natives()
        val model = WhisperTestModel.make(root.resolve("model"))
        val audio = root.resolve("item1.wav")
        val words = "Welcome back to the harbour show. Today we walk along the old sea wall and talk about " +
            "lighthouses, the keepers who lived in them, and the ships that found their way home by their light. "
        // espeak-ng must be installed and exit with 0. The text is repeated four times so the
        // audio spans several windows.
        assertEquals(0, ProcessBuilder("espeak-ng", "-w", audio.toString(), words.repeat(4)).start().waitFor())
        val who = AccountId("a")
        val cues = CueStore(root.resolve("transcripts"))
        // A stored transcript for an episode that no download lists; the first poke drops it and
        // passes it to onRemoved, whose slug is "older".
        cues.write(who.value, StoredCues("gone", "old", "older", 0, "m", 0, true, 1, emptyList()))
        // The idle reading is mutable so the engine wrapper can drop it to 0 during the run, which
        // makes the policy say BUSY.
        var away = RunPolicy.IDLE_NEEDED_MS
        val policy = RunPolicy({ true }, { true }, { true }, { away }, { false })
        // Downloads: ep1 done, ep2 done with a publisher transcript (newer), ep3 still queued.
        val store = StubServer.memoryStore { 1L }
        // Three downloads, but only ep1 and ep2 are marked DONE, so ep3 is never picked up.
        for (n in 1..3) {
            val url = AudioTestMedia.url("https://castsite.example/ep$n.mp3")
            val slug = listOf("lighthouses", "tides", "storms")[n - 1]
            val ref = PlayRef(RecordKind.EPISODE, "ep$n", "pod1", "harbour", slug)
            store.putDownload(who, PlayableItem("item$n", PlayableKind.PODCAST_EPISODE, slug, "Harbour", url, ref = ref), n.toLong())
            if (n < 3) store.markDownload("item$n", DownloadState.DONE, DownloadFailure.NONE, 1, 1)
        }
        // Every item gets an audio file at the path the download lambda resolves.
        Files.copy(audio, root.resolve("item2.wav"))
        Files.copy(audio, root.resolve("item3.wav"))
        val page = """{"podcast": {"id": "pod1", "slug": "harbour", "title": "Harbour"},
            "episode": {"id": "ep2", "slug": "tides", "title": "tides"},
            "transcript": {"lines": [{"startMs": 0, "text": "The tide"}]}}"""
        // Answers 200 only for the ep2 page path; every other path gets 404.
        val transport = object : SyncTransport {
            override fun exchange(request: SyncRequest) =
                if (request.path == "/v1/podcasts/harbour/tides") SyncAnswer.Http(200, page, null) else SyncAnswer.Http(404, "", null)
        }
        var windows = 0
        val removed = mutableListOf<String>()
        val search = DesktopLocalSearch(LocalIndex(root.resolve("search.db")), { who }, { emptyList() }, direct, direct, {})
        // The fixed clock { 7L } becomes the transcript's generatedAtMs; onFinished feeds the
        // local index and onRemoved collects the slugs of dropped transcripts.
        val queue = TranscribeQueue(
            { who }, policy,
            { downloadedEpisodes(store, who) { root.resolve("$it.wav") } },
            { c -> publisherHasTranscript(transport, c.podcastSlug, c.episodeSlug) }, cues, { model }, "small",
            { Pcm16kReader(it.toString()) },
            { dir ->
                val engine = WhisperEngine(dir.toFile(), 1)
                // The user comes back after the first window.
                object : WindowEngine by engine {
                    // Counts windows and sets away to 0 after the first one, so the next policy
                    // check stops the run after that window's checkpoint is written.
                    override fun transcribeWindow(chunk: FloatArray, language: Long?) =
                        engine.transcribeWindow(chunk, language).also { if (++windows == 1) away = 0 }
                }
            },
            direct, direct, { 7L },
            onFinished = { c, stored -> indexFinished(search, c, stored) },
            onRemoved = { removed += it.episodeSlug },
        )

        queue.poke()
        assertEquals(listOf("older"), removed)
        val paused = cues.read(who.value, "ep1")!!
        // The pause leaves a checkpoint that is not done, with nextMs at the end of the first
        // window.
        assertFalse(paused.done)
        // The model's chain ends at 3.0 s, so a full window advances by that much.
        assertEquals(3000L, paused.nextMs)
        assertEquals(listOf("Hi there", "é"), paused.cues.map { it.text })
        // A paused episode shows as Waiting; ep2 never appears in the status map.
        assertEquals(mapOf<String, TranscribeStatus>("ep1" to TranscribeStatus.Waiting), queue.status)
        assertNull(cues.read(who.value, "ep2"))

        // Back to idle: it resumes at the checkpoint (windows at 3, 6 and 9 s, then the 29.8 s tail).
        away = RunPolicy.IDLE_NEEDED_MS
        queue.poke()
        // Five windows in total: the one before the pause plus four after resuming.
        assertEquals(5, windows)
        val done = cues.read(who.value, "ep1")!!
        assertTrue(done.done)
        // Ten cues from five windows is two per window; the first four starts show each window's
        // cues at its start and 1 600 ms into it.
        assertEquals(10, done.cues.size)
        assertEquals(listOf(0L, 1600L, 3000L, 4600L), done.cues.take(4).map { it.startMs })
        assertEquals(50262L, done.language)
        assertEquals(7L, done.generatedAtMs)
        // The status map empties once the episode is done.
        assertEquals(emptyMap(), queue.status)
        // The finished transcript reached the local index: its words are found.
        var hits = emptyList<LocalHit>()
        search.search("there") { hits = it }
        val cueHits = hits.filter { it.kind == LocalHit.Kind.CUE && it.episodeSlug == "lighthouses" }
        // One "there" hit per window, at 0, 3 000, 6 000, 9 000 and 12 000 ms, so all five
        // windows' cues were indexed.
        assertEquals(listOf(0L, 3000L, 6000L, 9000L, 12000L), cueHits.mapNotNull { it.startMs }.sorted())

        // The episode page gets the generated transcript; a publisher's own transcript stays.
        val controls = TranscribeControls({ error("unused") }, direct, direct, direct, ModelStore(root), {})
        val transcripts = DesktopTranscripts(controls, queue, cues, { who }, { _, _ -> })
        val record = EpisodeRecord(
            CatalogPodcast("pod1", "harbour", "Harbour", null),
            CatalogEpisode("ep1", "lighthouses", "lighthouses", "https://castsite.example/ep1.mp3", null, null),
        )
        // A record without its own transcript gets the generated cues, marked GENERATED.
        val generated = transcripts.apply(record).transcript!!
        assertEquals(TranscriptSource.GENERATED, generated.source)
        assertEquals(listOf("Hi there", "é"), generated.lines.take(2).map { it.text })
        val own = record.copy(transcript = Transcript(emptyList(), TranscriptSource.PUBLISHER, false))
        // A record that already has a publisher transcript is returned as the very same instance.
        assertSame(own, transcripts.apply(own))

        // Signing out wipes that account's transcripts, never the device's.
        transcripts.signedOut(AccountId.DEVICE)
        assertTrue(cues.read(who.value, "ep1")!!.done)
        transcripts.signedOut(who)
        assertNull(cues.read(who.value, "ep1"))
        // Once the account is signed out, apply returns the record unchanged because no cues are
        // left.
        assertEquals(record, transcripts.apply(record))
    }
}
