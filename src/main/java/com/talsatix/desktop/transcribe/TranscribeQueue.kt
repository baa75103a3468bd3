package com.talsatix.desktop.transcribe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.desktop.transcribe.engine.PcmSource
import com.talsatix.desktop.transcribe.engine.SpeechGate
import com.talsatix.desktop.transcribe.engine.WindowEngine
import com.talsatix.desktop.transcribe.engine.cleanSegments
import com.talsatix.shared.store.AccountId

import java.nio.file.Path
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The background AI-transcription driver.
 *
 * [poke] schedules a [pass] on the single [lane]. A pass walks the saved
 * downloads and transcribes pending episodes one at a time, incrementally and
 * durably checkpointed, stopping early if the policy no longer says run or
 * the queue is closed. The episode's saved audio is read back through the
 * [PcmSource] contract.
 */
class TranscribeQueue(
    /** The active session's account cue namespace. */
    private val account: () -> AccountId,
    private val policy: RunPolicy,
    /** Snapshot of the saved downloads — pokes re-read it through this. */
    private val downloaded: () -> List<Candidate>,
    /** Does the podcast already ship a transcript? */
    private val hasPublisher: (Candidate) -> Boolean?,
    private val cues: CueStore,
    /** The Whisper model folder. */
    private val modelDir: () -> Path,
    private val modelName: String,
    /** Fresh source per episode. */
    private val readerOf: (Path) -> PcmSource,
    /** Fresh inference engine per episode. */
    private val engineOf: (Path) -> WindowEngine,
    /** The one-at-a-time worker lane; [main] is the target of status writes. */
    private val lane: Executor,
    private val main: Executor,
    private val nowMs: () -> Long = ::nowEpochMs,
    /** Success hook — fired on the lane after cues are durable. */
    private val onFinished: (Candidate, StoredCues) -> Unit = { _, _ -> },
    /** Deletion hook — runs for every stored cue set whose episode left the
     * saved downloads. */
    private val onRemoved: (StoredCues) -> Unit = {},
    private val log: (String) -> Unit = {},
) {
    /** Per-episode UI state — written on [main]. */
    var status: Map<String, TranscribeStatus> by mutableStateOf(emptyMap())
        private set

    private val running = AtomicBoolean(false)
    @Volatile private var closed = false

    // Pass-local memory (lane-only):
    /** Publisher transcripts seen this session — never re-checked. */
    private val publisherHas = HashSet<String>()
    /** Failures this session — never retried automatically. */
    private val failed = HashSet<String>()

    /** Test-only seed for [status]. */
    internal fun statusForTest(map: Map<String, TranscribeStatus>) {
        status = map
    }

    /** Schedules a pass on [lane]. */
    fun poke() {
        if (closed) return
        lane.execute { pass() }
    }

    /** No further passes start. A pass already running stops at its next
     * window with its cues saved. */
    fun close() {
        closed = true
    }

    private fun pass() {
        // Only one pass runs at a time. A pass that finds another running returns at once without
        // doing anything.
        if (!running.compareAndSet(false, true)) return
        try {
            // Each loop re-reads the policy, the account and the downloads, so changes made during
            // a long episode apply before the next one starts.
            while (!closed) {
                val verdict = policy.verdict()
                if (verdict == Verdict.OFF || verdict == Verdict.NO_MODEL) {
                    // Off / no model clears every badge.
                    publish(emptyMap())
                    return
                }
                val acct = account()
                val all = try {
                    downloaded()
                } catch (e: Exception) {
                    log("transcribe: downloads unreadable ${e.javaClass.simpleName}")
                    // An unreadable downloads list ends the pass and leaves the current badges as
                    // they are.
                    return
                }
                // Stale cue sets are deleted before pending is computed, so removed episodes never
                // show a Waiting badge.
                reconcile(acct, all)
                val todo = pending(acct, all)
                publish(todo.associate { it.episodeId to TranscribeStatus.Waiting })
                if (verdict != Verdict.RUN) {
                    log("transcribe: waiting verdict=${verdict.name} pending=${todo.size}")
                    return  // resumes on the next poke
                }
                val next = todo.firstOrNull() ?: return
                when (transcribe(acct, next, todo)) {
                    Outcome.PAUSED -> return
                    // A failed episode stays out of pending until this queue is recreated.
                    Outcome.FAILED -> failed.add(next.episodeId)
                    Outcome.DONE, Outcome.SKIPPED -> Unit
                }
            }
        } finally {
            running.set(false)
        }
    }

    /**
     * Pending work: not failed, no publisher transcript, not yet done;
     * newest first.
     */
    private fun pending(acct: AccountId, all: List<Candidate>): List<Candidate> {
        val list = all.filter {
            it.episodeId !in failed &&
                it.episodeId !in publisherHas &&
                cues.read(acct.value, it.episodeId)?.done != true
        }
        // Newest first, so recently downloaded episodes are transcribed first.
        return list.sortedByDescending { it.addedAtMs }
    }

    /** Delete every stored cue set whose episode is no longer in the saved
     * downloads. Runs on the transcribe lane. */
    private fun reconcile(acct: AccountId, all: List<Candidate>) {
        val ids = all.mapTo(HashSet()) { it.episodeId }
        for (stored in cues.list(acct.value)) {
            if (stored.episodeId !in ids) {
                cues.delete(acct.value, stored.episodeId)
                onRemoved(stored)
            }
        }
    }

    private fun publish(map: Map<String, TranscribeStatus>) {
        // The write happens on main, and only when the map differs, so an identical publish causes
        // no recomposition.
        main.execute { if (status != map) status = map }
    }

    private fun transcribe(acct: AccountId, c: Candidate, todo: List<Candidate>): Outcome {
        // A null answer means unknown and is treated like no publisher transcript, so the episode
        // is transcribed.
        if (hasPublisher(c) == true) {
            publisherHas.add(c.episodeId)
            log("transcribe: publisher transcript, skipped")
            return Outcome.SKIPPED
        }

        val waiting = todo.associate { it.episodeId to TranscribeStatus.Waiting }
        // A checkpoint made with a different model is ignored. The episode then restarts at 0 s
        // with no cues.
        val stored = cues.read(acct.value, c.episodeId)?.takeIf { it.model == modelName }
        var nextS = (stored?.nextMs ?: 0L) / 1000.0
        // Language is stored as 0 when unknown. Mapping it back to null lets the engine detect it
        // on the first window.
        var language = stored?.language?.takeIf { it > 0 }
        val all = ArrayList<StoredCue>(stored?.cues ?: emptyList())

        var reader: PcmSource? = null
        var engine: WindowEngine? = null
        var result = Outcome.FAILED
        try {
            reader = readerOf(c.file)
            // The reader's own duration wins. Without either duration, progress stays at 0%.
            val total = reader.durationS ?: c.durationS
            engine = engineOf(modelDir())
            // 16 kHz mono samples.
            reader.skip((nextS * 16000).toLong())

            var carry = FloatArray(0)
            showProgress(total, nextS, waiting, c)
            // Closing or a verdict change leaves this loop and falls through to the paused
            // checkpoint below.
            while (!closed && policy.verdict() == Verdict.RUN) {
                // A window is carry + freshly read, up to 480000 samples.
                val window = if (carry.size >= 480000) {
                    carry
                } else {
                    carry + reader.read(480000 - carry.size)
                }
                if (window.isNotEmpty()) {
                    val full = window.size >= 480000
                    // The speech gate mutes non-speech before inference; a
                    // window with nothing worth transcribing is skipped.
                    val gate = SpeechGate.analyse(window)
                    var advanceS = window.size / 16000.0
                    if (gate.worthTranscribing) {
                        val r = engine.transcribeWindow(SpeechGate.muted(window, gate), language)
                        if (language == null) language = r.language
                        // Keep only segments overlapping what the gate judges speech.
                        val kept = cleanSegments(r.segments)
                            .filter { gate.overlaps(it.startS, it.endS) }
                        for (s in kept) {
                            all.add(
                                StoredCue(
                                    ((nextS + s.startS) * 1000).toLong(),
                                    ((nextS + s.endS) * 1000).toLong(),
                                    s.text,
                                ),
                            )
                        }
                        // Full windows advance by what inference actually
                        // consumed; if it consumed (almost) nothing, the whole
                        // window is skipped so the same tail isn't re-fed forever.
                        if (full && r.consumedS >= 1.0) advanceS = r.consumedS
                    }
                    // The advance is clamped to the window and is at least one sample, so the loop
                    // always moves forward. Example: consumedS 28.4 on a 30 s window advances
                    // 454400 samples and carries 25600 (1.6 s).
                    val advance = minOf(window.size, (advanceS * 16000).toInt()).coerceAtLeast(1)
                    carry = window.copyOfRange(advance, window.size)
                    nextS += advance / 16000.0

                    // A short window with nothing carried means the reader is exhausted. An empty
                    // window means the same, and both fall through to finishing.
                    if (full || carry.isNotEmpty()) {
                        // Checkpoint after each window.
                        saveCues(acct, c, language, nextS, all, done = false)
                        showProgress(total, nextS, waiting, c)
                        continue
                    }
                }

                // End of episode: drop immediate repeats.
                val clean = dropRepeats(all)
                all.clear(); all.addAll(clean)
                saveCues(acct, c, language, nextS, all, done = true)
                // Read back what is durable for the hook.
                cues.read(acct.value, c.episodeId)?.let { onFinished(c, it) }
                log("transcribe: finished cues=${all.size}")
                result = Outcome.DONE
                return result
            }

            // Paused mid-episode: the next pass resumes from this checkpoint.
            saveCues(acct, c, language, nextS, all, done = false)
            log("transcribe: paused")
            result = Outcome.PAUSED
        } catch (e: Exception) {
            // No paths in the log.
            log("transcribe: failed ${e.javaClass.simpleName}")
            result = Outcome.FAILED
        } finally {
            // Close errors are swallowed so they cannot replace the outcome already decided.
            runCatching { engine?.close() }
            runCatching { reader?.close() }
            // A paused episode keeps its Waiting badge. Finished, skipped or failed episodes lose
            // theirs.
            publish(if (result == Outcome.PAUSED) waiting else waiting - c.episodeId)
        }
        return result
    }

    /**
     * Drop cues whose loosely normalised text (lowercase, letters, digits and
     * spaces, trimmed) is empty or equals that of the previous kept cue.
     */
    private fun dropRepeats(list: List<StoredCue>): List<StoredCue> {
        val out = ArrayList<StoredCue>()
        var prev = ""
        for (c in list) {
            val norm = c.text.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim()
            // Only consecutive repeats are dropped. A line that comes back after different text is
            // kept.
            if (norm.isEmpty() || norm == prev) continue
            out.add(c)
            prev = norm
        }
        return out
    }

    private fun saveCues(
        acct: AccountId,
        c: Candidate,
        language: Long?,
        nextS: Double,
        all: List<StoredCue>,
        done: Boolean,
    ) {
        cues.write(
            acct.value,
            StoredCues(
                episodeId = c.episodeId,
                podcastSlug = c.podcastSlug,
                episodeSlug = c.episodeSlug,
                language = language ?: 0,
                model = modelName,
                nextMs = (nextS * 1000).toLong(),
                done = done,
                generatedAtMs = nowMs(),
                cues = all,
            ),
        )
    }

    private fun showProgress(
        total: Double?,
        nextS: Double,
        waiting: Map<String, TranscribeStatus>,
        c: Candidate,
    ) {
        val pct = if (total != null && total > 0) {
            (nextS / total * 100).toInt().coerceIn(0, 99)
        } else {
            0
        }
        publish(waiting + (c.episodeId to TranscribeStatus.Running(pct)))
    }

    private enum class Outcome { DONE, PAUSED, SKIPPED, FAILED }
}
