package com.talsatix.desktop.transcribe

import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.transcribe.engine.Pcm16kReader
import com.talsatix.desktop.transcribe.engine.WhisperEngine
import com.talsatix.desktop.transcribe.engine.WindowEngine
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptSource
import java.util.concurrent.Executor
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class TranscribeQueueTest {
    private val root = createTempDirectory("t1-queue")

    @AfterTest
    fun clean() {
        root.toFile().deleteRecursively()
    }

    @Test
    fun aDownloadedEpisodeIsTranscribedWithCheckpointsAndJoinsItsRecord() {
        AudioTestMedia.natives()
        val model = WhisperTestModel.make(root.resolve("model"))
        val audio = root.resolve("episode.wav")
        val words = "Welcome back to the harbour show. Today we walk along the old sea wall and talk about " +
            "lighthouses, the keepers who lived in them, and the ships that found their way home by their light. "
        assertEquals(0, ProcessBuilder("espeak-ng", "-w", audio.toString(), words.repeat(4)).start().waitFor())
        val who = AccountId("a")
        val cues = CueStore(root.resolve("transcripts"))
        cues.write(who.value, StoredCues("gone", "old", "older", 0, "m", 0, true, 1, emptyList()))
        var away = RunPolicy.IDLE_NEEDED_MS
        val policy = RunPolicy({ true }, { true }, { true }, { away }, { false })
        val episode = Candidate(
            "item1", "ep1", "pod1", "harbour", "lighthouses", "Harbour", "Lighthouses", null,
            "https://castsite.example/lighthouses.mp3", audio, null, 1L,
        )
        var downloaded = listOf(episode)
        var windows = 0
        val finished = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val direct = Executor { it.run() }
        val queue = TranscribeQueue(
            { who }, policy, { downloaded }, { null }, cues, { model }, "small",
            { Pcm16kReader(it.toString()) },
            { dir ->
                val engine = WhisperEngine(dir.toFile(), 1)
                // The user comes back after the first window.
                object : WindowEngine by engine {
                    override fun transcribeWindow(chunk: FloatArray, language: Long?) =
                        engine.transcribeWindow(chunk, language).also { if (++windows == 1) away = 0 }
                }
            },
            direct, direct, { 7L },
            onFinished = { c, stored -> finished += c.episodeId + ":" + stored.cues.size },
            onRemoved = { removed += it.episodeSlug },
        )

        queue.poke()
        assertEquals(listOf("older"), removed)
        val paused = cues.read(who.value, "ep1")!!
        assertFalse(paused.done)
        // The model's chain ends at 3.0 s, so a full window advances by that much.
        assertEquals(3000L, paused.nextMs)
        assertEquals(listOf("Hi there", "é"), paused.cues.map { it.text })
        assertEquals(mapOf<String, TranscribeStatus>("ep1" to TranscribeStatus.Waiting), queue.status)

        // Back to idle: it resumes at the checkpoint (windows at 3, 6 and 9 s, then the 29.8 s tail).
        away = RunPolicy.IDLE_NEEDED_MS
        queue.poke()
        assertEquals(5, windows)
        val done = cues.read(who.value, "ep1")!!
        assertTrue(done.done)
        assertEquals(10, done.cues.size)
        assertEquals(listOf(0L, 1600L, 3000L, 4600L), done.cues.take(4).map { it.startMs })
        assertEquals(50262L, done.language)
        assertEquals(7L, done.generatedAtMs)
        assertEquals(listOf("ep1:10"), finished)
        assertEquals(emptyMap(), queue.status)

        // The episode page gets the generated transcript; a publisher's own stays.
        val controls = TranscribeControls({ error("unused") }, direct, direct, direct, ModelStore(root), {})
        val transcripts = DesktopTranscripts(controls, queue, cues, { who }, { _, _ -> })
        val record = EpisodeRecord(
            CatalogPodcast("pod1", "harbour", "Harbour", null),
            CatalogEpisode("ep1", "lighthouses", "Lighthouses", episode.audioUrl, null, null),
        )
        val generated = transcripts.apply(record).transcript!!
        assertEquals(TranscriptSource.GENERATED, generated.source)
        assertEquals(listOf("Hi there", "é"), generated.lines.take(2).map { it.text })
        val own = record.copy(transcript = Transcript(emptyList(), TranscriptSource.PUBLISHER, false))
        assertSame(own, transcripts.apply(own))

        // Signing out wipes that account's transcripts, never the device's.
        transcripts.signedOut(AccountId.DEVICE)
        assertTrue(cues.read(who.value, "ep1")!!.done)
        transcripts.signedOut(who)
        assertNull(cues.read(who.value, "ep1"))
        assertEquals(record, transcripts.apply(record))
    }
}
