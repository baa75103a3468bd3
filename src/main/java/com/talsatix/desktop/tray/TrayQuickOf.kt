package com.talsatix.desktop.tray

import com.talsatix.app.store.LibraryView
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.minutesLeft
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition

/** Per-section row cap for the tray (history/favourites/episodes). */
internal const val QUICK_MAX = 10

/**
 * Pick dispatch goes by startsWith on these prefixes, so each must stay distinct and none may
 * begin another.
 */
private const val RECENT = "r:"
private const val FAVOURITE = "f:"
private const val CONTINUE = "c:"
private const val LATEST = "l:"

/**
 * Only the first ten eligible history rows are tried, so an older unfinished row is never offered.
 */
private const val CONTINUE_LOOKBACK = 10

/**
 * The "Continue listening" pick: the most recent playable, non-station history row that has a stored, unfinished position
 * with a known duration. [positionOf] is a synchronous lookup (injected so this stays a pure, store-free function); a finished
 * or position-less row is skipped and the next one is tried. The row's key carries the `c:` prefix, which [runQuickPick]
 * resolves through the quick item map.
 */
internal fun continueOf(
    view: LibraryView?,
    positionOf: (RecordKind, String) -> StoredPosition?,
): Pair<ResumeRow, PlayableItem>? =
    view?.let { data ->
        data.history
            .asSequence()
            .filter { it.item != null && it.title.isNotBlank() && it.kind != RecordKind.STATION }
            .take(CONTINUE_LOOKBACK)
            .firstNotNullOfOrNull { e ->
                val pos = positionOf(e.kind, e.id)?.input ?: return@firstNotNullOfOrNull null
                val dur = pos.durationMs ?: return@firstNotNullOfOrNull null
                // A completed position is skipped even though it has a duration, so the next row
                // is tried.
                if (pos.completed) return@firstNotNullOfOrNull null
                val left = minutesLeft(pos.positionMs, dur) ?: return@firstNotNullOfOrNull null
                // e.item is non-null here because the filter above required it.
                ResumeRow(key = "$CONTINUE${e.kind.name}:${e.id}", title = e.title, minutesLeft = left) to e.item!!
            }
    }

/** Assembles the tray's quick lists from [view], [latest] and [resume]; [nowMs] is passed to the episode playable check. */
internal fun trayQuickOf(
    view: LibraryView?,
    latest: List<LatestEpisode> = emptyList(),
    resume: Pair<ResumeRow, PlayableItem>? = null,
    nowMs: Long = 0L,
): TrayQuick {
    val items = HashMap<String, PlayableItem>()
    // Registered so runQuickPick can resolve the c: key from items, even with a null view.
    resume?.let { items[it.first.key] = it.second }
    // Drop entries without a playable first, then cap, so the cap only counts playable episodes.
    val episodeRows = latest.mapNotNull { e -> episodePlayable(e.podcast, e.episode, nowMs)?.let { e to it } }
        .take(QUICK_MAX)
        .map { (e, playable) ->
            QuickRow(key = LATEST + playable.id, title = e.episode.title, subtitle = e.showTitle).also { items[it.key] = playable }
        }
    // Without a view, recent and favourites keep TrayQuick's default values.
    if (view == null) {
        return TrayQuick(resume = resume?.first, latest = episodeRows, items = items)
    }
    // Repeats are dropped inside the filter, before take, so they never use up the cap.
    val seen = HashSet<Pair<RecordKind, String>>()
    val recent = view.history.asSequence()
        .filter { it.item != null && it.title.isNotBlank() && seen.add(it.kind to it.id) }
        .take(QUICK_MAX)
        .map { QuickRow(key = "$RECENT${it.kind.name}:${it.id}", title = it.title, subtitle = if (it.kind == RecordKind.STATION) null else it.subtitle) }
        .toList()
    // Favourites are deduplicated by id, so one f: key maps to one station.
    val favouriteIds = HashSet<String>()
    val favourites = view.stations.asSequence()
        .filter { !it.title.isNullOrBlank() && !it.slug.isNullOrBlank() && favouriteIds.add(it.id) }
        .take(QUICK_MAX)
        .map { QuickRow(key = FAVOURITE + it.id, title = it.title ?: "", subtitle = null) }
        .toList()
    return TrayQuick(recents = recent, favourites = favourites, resume = resume?.first, latest = episodeRows, items = items)
}

/**
 * Runs a tray pick of any kind — a resume/history/episode play, or opening a favourite station — and returns whether it was
 * handled.
 */
internal fun runQuickPick(
    view: LibraryView?,
    key: String,
    playNow: (PlayableItem) -> Unit,
    openStation: (String) -> Unit,
    quick: TrayQuick = TrayQuick.EMPTY,
): Boolean {
    // Resume and episode picks resolve only from the prebuilt items map; an unknown key returns
    // false.
    if (key.startsWith(CONTINUE) || key.startsWith(LATEST)) {
        val item = quick.items[key] ?: return false
        playNow(item)
        return true
    }
    return when {
        view == null -> false
        key.startsWith(RECENT) -> {
            // Keys are rebuilt from the current view, so a row gone from history since the tray
            // was built yields false.
            val item = view.history.firstOrNull { "$RECENT${it.kind.name}:${it.id}" == key }?.item ?: return false
            playNow(item)
            true
        }
        key.startsWith(FAVOURITE) -> {
            // A missing or blank slug counts as unhandled.
            val slug = view.stations.firstOrNull { "$FAVOURITE${it.id}" == key }?.slug?.takeIf { it.isNotBlank() } ?: return false
            openStation(slug)
            true
        }
        else -> false
    }
}
