package com.talsatix.desktop.record

import com.talsatix.desktop.player.LocalProgress
import com.talsatix.desktop.waveform.LocalPeaks
import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.store.RecordKind
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Read side of the recorder: turns a READY recording into a player item that resolves to the
 * file on disk, supplies its peak bars (memoized so a seek is memory-only), and saves its
 * resume position keyed by the recording id.
 */
class RecordingPlayback(
    private val db: RecordingDb,
    /** Executor for [db] reads. */
    private val store: java.util.concurrent.Executor,
    /** Executor that computes the peak bars. */
    private val engine: java.util.concurrent.Executor,
    /** Main/UI executor — peak/info callbacks are delivered here. */
    private val main: java.util.concurrent.Executor,
    /** Fired after each resume-position save attempt, on the caller's thread. */
    private val onSaved: () -> Unit = {},
    /** Peak compute over one file ([LocalPeaks.compute]); runs on [engine]. */
    private val compute: (java.io.File) -> FloatArray? =
        { LocalPeaks.compute(it) },
) : LocalProgress {
    private val files = ConcurrentHashMap<String, Path>() // item address -> file
    // Access order makes even a get reorder the map, so every read and write of bars happens under
    // synchronized(bars).
    private val bars = object : LinkedHashMap<String, FloatArray>(8, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, FloatArray>) = size > 4
    } // small LRU (id -> peaks), access-ordered, at most 4 entries

    /** The file for [address], null if it isn't a recording. */
    fun fileFor(address: String): Path? = files[address]

    /** A recording as a player item, or null if it isn't a playable READY recording. */
    fun itemOf(r: RecordingRow): PlayableItem? {
        val file = r.file ?: return null
        if (r.state != RecState.READY) return null
        val address = addressOf(r.id)
        val url = (parseSafeMediaUrl(address) as? SafeMediaUrlResult.Ok)?.url ?: return null
        // Registered only after the URL check passes; peaks() finds the file only through this
        // entry, so itemOf must run first.
        files[address] = Path.of(file)
        // Artwork is only taken when it is an https URL.
        return PlayableItem(
            id = "recording:${r.id}",
            kind = PlayableKind.PODCAST_EPISODE,
            title = r.name,
            subtitle = r.stationName,
            source = url,
            artwork = r.stationLogo?.takeIf { it.startsWith("https://") },
            ref = PlayRef(RecordKind.EPISODE, "recording:${r.id}", "recording"),
            durationMs = r.durationMs.takeIf { it > 0 },
            stationSlug = r.stationSlug.takeIf { it.isNotBlank() },
        )
    }

    /** Off-main info read (chapters + gaps from the markers). */
    fun info(
        itemId: String,
        done: (RecordingLocalInfo) -> Unit,
    ) {
        store.execute {
            val recId = itemId.removePrefix("recording:")
            // A failed marker read degrades to no chapters and no gaps.
            val out = runCatching { db.markers(recId) }.getOrDefault(emptyList())
            val info = RecordingLocalInfo(
                chapters = chaptersOf(out),
                gaps = gapsOf(out),
            )
            main.execute { done(info) }
        }
    }

    /** Amplitude bars for the player waveform seek bar, decoded from the file on disk.
     *  Memoized per recording id so a seek re-renders from memory. Computed on [engine];
     *  [done] fires on [main]. Null when the file is unknown or can't be decoded. */
    fun peaks(
        itemId: String,
        done: (FloatArray?) -> Unit,
    ) {
        val id = itemId.removePrefix("recording:")
        // A cache hit still posts through main, so done always fires on main and never
        // synchronously.
        synchronized(bars) { bars[id] }?.let {
            main.execute { done(it) }
            return
        }
        // Null when itemOf has not registered this recording on this instance; done then gets
        // null.
        val file = files[addressOf(id)]?.toFile()
        if (file == null) {
            main.execute { done(null) }
            return
        }
        engine.execute {
            val peaks = runCatching { compute(file) }.getOrNull()
            // A failed decode is not cached, so the next call tries the file again.
            if (peaks != null) synchronized(bars) { bars[id] = peaks }
            main.execute { done(peaks) }
        }
    }

    /** The saved position for [recordingId], 0 if unknown. */
    override fun played(recordingId: String): Long = db.recording(recordingId)?.playedMs ?: 0L

    /** Persist [ms] (floored at 0) as this recording's resume position, then fire [onSaved]. */
    override fun save(
        recordingId: String,
        ms: Long,
    ) {
        // A resume-write failure degrades to "progress not saved", never a crash.
        runCatching { db.setPlayed(recordingId, ms.coerceAtLeast(0)) }
        // Fires even when the write failed, since that failure is swallowed above.
        onSaved()
    }

    // The same string keys files and is what parseSafeMediaUrl checks, so both sides must derive
    // it from the id here.
    private fun addressOf(id: String) = "https://recordings.app.example/$id"
}
