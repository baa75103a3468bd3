package com.talsatix.desktop.transcribe

import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.desktop.transcribe.engine.Pcm16kReader
import com.talsatix.desktop.transcribe.engine.WhisperEngine
import com.talsatix.desktop.transcribe.engine.WindowEngine
import com.talsatix.desktop.transcribe.idle.dbus.SessionIdle
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.show.episodePageRequest
import com.talsatix.shared.show.parseEpisodePage
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Speech model the worker transcribes with. */
const val MODEL_NAME: String = "whisper-base@27a07b4b52b3"

/** Threads given to the Whisper engine. */
private const val THREADS: Int = 2

/**
 * Wires the transcription worker: model store, cue store, run policy and queue.
 * Power and idle are read on Linux (sysfs + D-Bus); elsewhere the sources answer null, so the
 * worker does not run.
 */
fun buildDesktopTranscripts(
    /** Holds the speech models. */
    local: Path,
    /** Holds the stored transcript cues. */
    data: Path,
    store: () -> LocalStore,
    account: () -> AccountId,
    /** The downloaded file's path for an item id. */
    downloadFile: (String) -> Path,
    playing: () -> Boolean,
    transport: SyncTransport,
    /** Local search index that is told about new and removed transcripts; optional. */
    search: DesktopLocalSearch?,
    /** Loads the native libraries; called before each audio decode. */
    loadNatives: () -> Unit,
    io: Executor,
    main: Executor,
    lane: Executor,
    schedule: (ms: Long, what: () -> Unit) -> Unit,
    /**
     * Raw `os.name` (e.g. "Linux", "Windows 11", "Mac OS X"). Only a name containing "linux"
     * (case-insensitive) gets the real power/idle sources. Defaulted to the running OS.
     */
    osName: String = System.getProperty("os.name"),
    log: (String) -> Unit = {},
): DesktopTranscripts {
    val models = ModelStore(local.resolve("models"))
    val cues = CueStore(data.resolve("transcripts"))
    // Declared before it is built because the poke lambda captures it. Calling that lambda before
    // the assignment below throws UninitializedPropertyAccessException.
    lateinit var queue: TranscribeQueue
    val controls = TranscribeControls(store, io, main, lane, models, { queue.poke() }, log)
    // Sysfs/D-Bus exist only on Linux; everywhere else the sources answer null ⇒ the worker
    // does not run.
    val linux = osName.lowercase(Locale.ROOT).contains("linux")
    val policy = RunPolicy(
        enabled = controls::enabled,
        modelReady = controls::modelReady,
        power = if (linux) SysfsPower() else PowerSource { null },
        idle = if (linux) SessionIdle() else IdleSource { null },
        playing = playing,
    )
    // The model files are checked once, on the first engine creation.
    val verified = AtomicBoolean(false)
    queue = TranscribeQueue(
        account,
        policy,
        { downloadedEpisodes(store(), account(), downloadFile) },
        { c -> publisherHasTranscript(transport, c.podcastSlug, c.episodeSlug) },
        cues,
        { models.dir },
        MODEL_NAME,
        { audio ->
            loadNatives()
            Pcm16kReader(audio.toString())
        },
        { dir ->
            if (verified.get().not()) {
                if (models.verify().not()) error("the speech model files do not match")
                verified.set(true)
            }
            WhisperEngine(dir.toFile(), THREADS) as WindowEngine
        },
        lane,
        main,
        onFinished = { c, stored -> indexFinished(search, c, stored) },
        onRemoved = { stored -> search?.cuesRemoved(stored.podcastSlug, stored.episodeSlug) },
        log = log,
    )
    return DesktopTranscripts(controls, queue, cues, account, schedule)
}

/** The worker's finished hook: the episode's made transcript goes to the local [search] index. */
fun indexFinished(search: DesktopLocalSearch?, c: Candidate, stored: StoredCues) {
    val t = CueStore.transcriptOf(stored)
    if (t != null && search != null) search.transcriptLoaded(
        EpisodeRecord(
            podcast = CatalogPodcast(c.podcastId, c.podcastSlug, c.showTitle, c.image),
            episode = CatalogEpisode(c.episodeId, c.episodeSlug, c.title, c.audioUrl, c.image, c.durationS?.toLong()),
            transcript = t,
        ),
    )
}

/** The worker's "downloaded episodes" source: finished podcast episode downloads with a file on disk. */
fun downloadedEpisodes(
    store: LocalStore,
    who: AccountId,
    fileOf: (String) -> Path,
): List<Candidate> {
    // Rows are dropped when they lack slugs, are not DONE, are not podcast episodes, or have no
    // file on disk.
    return store.downloads(who).mapNotNull { row ->
        val item = row.item
        // Both slugs are required: the publisher lookup and the search index key on them.
        val ref = item.ref ?: return@mapNotNull null
        val podcast = ref.podcastSlug ?: return@mapNotNull null
        val episode = ref.episodeSlug ?: return@mapNotNull null
        if (row.state != DownloadState.DONE || item.kind != PlayableKind.PODCAST_EPISODE) return@mapNotNull null
        val file = fileOf(item.id)
        if (Files.isRegularFile(file).not()) return@mapNotNull null // file gone = no audio, no job
        // durationMs becomes seconds as a Double: 90_500 ms gives 90.5 s. No duration gives null.
        Candidate(
            itemId = item.id,
            episodeId = ref.id,
            podcastId = ref.parentId,
            podcastSlug = podcast,
            episodeSlug = episode,
            showTitle = item.subtitle ?: podcast,
            title = item.title,
            image = item.artwork,
            audioUrl = item.source.href,
            file = file,
            durationS = item.durationMs?.let { it / 1000.0 },
            addedAtMs = row.addedAtMs,
        )
    }
}

/**
 * The publisher has a transcript = the episode page says so. Any failure or unreadable answer
 * ⇒ null ("unknown").
 */
fun publisherHasTranscript(
    transport: SyncTransport,
    podcastSlug: String,
    episodeSlug: String,
): Boolean? {
    // No request can be built for these slugs, so the answer is unknown rather than false.
    val request = episodePageRequest(podcastSlug, episodeSlug) ?: return null
    val answer = try {
        transport.exchange(request)
    } catch (e: Exception) {
        return null
    }
    val http = answer as? SyncAnswer.Http
    // A non-Http answer or a status other than 200 gives null. Only a parsed page can give false.
    return if (http != null && http.status == 200) {
        // A missing body or an unparseable page also gives null.
        http.body?.let { body ->
            parseEpisodePage(body, "https://castsite.example")?.let { record -> record.transcript != null }
        }
    } else {
        null
    }
}
