package com.talsatix.desktop.tray

import com.talsatix.desktop.media.OsMediaState
import com.talsatix.desktop.media.OsPlayback
import com.talsatix.ui.strings.OcStr

// Now-playing header rows.
const val TRAY_ID_TITLE = 1
const val TRAY_ID_ARTIST = 2

// "Latest playing" submenu.
const val TRAY_ID_LATEST = 25
const val TRAY_ID_LATEST_EMPTY = 26
const val TRAY_ID_LATEST_FIRST = 300

/** Pure menu-model mapping for the menu-bar tray item.
 *
 *  The model mirrors the live play/pause state, so the menu reads "Pause"/"Play".
 *  Play/Pause, Previous and Next target playback; Previous/Next are greyed out
 *  when the queue has nothing to step to. Favourites and Recents are submenus
 *  built from the caller's recents/favourites feeds ([TrayQuick]). */
const val TRAY_ID_PLAY_PAUSE = 4
const val TRAY_ID_PREVIOUS = 5
const val TRAY_ID_NEXT = 6
const val TRAY_ID_WINDOW = 8
const val TRAY_ID_QUIT = 9

// Favourites/Recents submenu ids: the two parents, two non-clickable empty rows, then a
// range per submenu (one id per quick row).
const val TRAY_ID_RECENTS = 20
const val TRAY_ID_FAVOURITES = 21
const val TRAY_ID_RECENTS_EMPTY = 22
const val TRAY_ID_FAVOURITES_EMPTY = 23
/**
 * Each submenu uses ids first to first+9 because rows are capped at ten. That puts Recents at
 * 100–109, Favourites at 200–209 and Latest at 300–309, so the ranges never overlap.
 */
const val TRAY_ID_RECENTS_FIRST = 100
const val TRAY_ID_FAVOURITES_FIRST = 200

// One-click resume of the last item, shown whenever nothing is playing.
const val TRAY_ID_CONTINUE = 24

// "Recordings" row: appears only while [TrayQuick.recordings] is set.
const val TRAY_ID_RECORDINGS = 27

/** Whole-window close decision: a live tray hides the window, otherwise the app quits. */
fun closeAction(trayLive: Boolean): CloseAction =
    if (trayLive) CloseAction.HIDE else CloseAction.QUIT

/** Hard clip for tray text (titles, tooltips): a long name must not
 *  blow out the menu width. Appends a single "…" and counts it toward the cap. */
private const val MAX_TEXT = 60

/** Tighter clip for submenu rows ("Title – Subtitle") and the resume title. */
private const val MAX_QUICK = 48

/** Cuts [s] to at most [max] characters, ending a cut string with "…". */
private fun clip(s: String, max: Int = MAX_TEXT): String =
    if (s.length <= max) s else s.take(max - 1).trimEnd() + "…"

/** "Title – Subtitle" for a submenu row, both single-line and clipped at 48. */
fun quickLabel(r: QuickRow): String {
    // A newline would split the menu row, so each one becomes a space.
    val title = r.title.replace('\n', ' ').trim()
    // A blank subtitle becomes null, so the label never ends in a dangling " – ".
    val sub = r.subtitle?.replace('\n', ' ')?.trim()?.ifEmpty { null }
    // A label over 48 characters keeps at most its first 47, trimmed of trailing spaces, plus "…".
    return clip(if (sub == null) title else "$title – $sub", MAX_QUICK)
}

private fun submenu(
    id: Int,
    label: OcStr,
    emptyId: Int,
    first: Int,
    rows: List<QuickRow>,
    args: List<Any> = emptyList(),
): TrayEntry {
    // At most ten rows per submenu; an empty feed shows a single disabled placeholder row.
    val children = if (rows.isEmpty()) {
        // The placeholder is disabled and has no command, so it cannot be clicked.
        listOf(TrayEntry(emptyId, OcStr.desktop_tray_empty, null, false, false, null))
    } else {
        // Rows past the tenth are dropped. Each kept row carries its key so a click can be looked
        // up in TrayQuick.items.
        rows.take(10).mapIndexed { i, r ->
            TrayEntry(first + i, null, quickLabel(r), true, false, null, pick = r.key)
        }
    }
    // The parent has no command of its own, and args fill in its localized label.
    return TrayEntry(id, label, null, true, false, null, children, args = args)
}

fun trayEntries(
    s: OsMediaState,
    windowShown: Boolean,
    quick: TrayQuick = TrayQuick.EMPTY,
): List<TrayEntry> {
    val window = TrayEntry(
        TRAY_ID_WINDOW,
        if (windowShown) OcStr.desktop_tray_hide else OcStr.desktop_tray_show,
        null,
        true,
        false,
        TrayCommand.TOGGLE_WINDOW,
    )
    val quit = TrayEntry(TRAY_ID_QUIT, OcStr.desktop_tray_quit, null, true, false, TrayCommand.QUIT)
    val recents = submenu(TRAY_ID_RECENTS, OcStr.desktop_tray_recents, TRAY_ID_RECENTS_EMPTY, TRAY_ID_RECENTS_FIRST, quick.recents)
    val favourites = submenu(TRAY_ID_FAVOURITES, OcStr.desktop_tray_favorites, TRAY_ID_FAVOURITES_EMPTY, TRAY_ID_FAVOURITES_FIRST, quick.favourites)
    val latest = submenu(TRAY_ID_LATEST, OcStr.desktop_tray_latest, TRAY_ID_LATEST_EMPTY, TRAY_ID_LATEST_FIRST, quick.latest)
    // Separator ids are derived from neighbouring ids (Quit+1 = 10, Quit+2 = 11, Artist+1 = 3,
    // Next+1 = 7), which keeps them clear of every named id.
    val rule = TrayEntry(TRAY_ID_QUIT + 1, null, null, false, true, null)
    val recordings = if (quick.recordings) listOf(TrayEntry(
        TRAY_ID_RECORDINGS, OcStr.desktop_tray_recordings, null, true, false, TrayCommand.RECORDINGS)) else emptyList()

    // One-click resume, hidden mid-play; both lineups carry it.
    val resume = quick.resume
        ?.takeIf { s.status != OsPlayback.PLAYING }
        ?.let {
            // Resume is hidden only while PLAYING, so it still shows when paused. Its label gets
            // the title clipped to 48 and the minutes left.
            listOf(
                TrayEntry(
                    TRAY_ID_CONTINUE,
                    OcStr.desktop_tray_continue,
                    null,
                    true,
                    false,
                    null,
                    pick = it.key,
                    args = listOf(clip(it.title, MAX_QUICK), it.minutesLeft),
                ),
                // Its own post-resume rule: it precedes Latest.
                TrayEntry(TRAY_ID_QUIT + 2, null, null, false, true, null),
            )
        }
        .orEmpty()
    // NO SEPARATE IDLE LINEUP. Arranged exactly like the playing lineup (resume,
    // Latest, Recents, Favourites, one rule, Show/Hide, Quit), just without the now-
    // playing header + transport. An always-on tray has one menu.
    if (s.status == OsPlayback.STOPPED) {
        // When stopped, the header and transport are skipped, and the rest keeps the playing
        // menu's order.
        return resume + listOf(latest, recents, favourites) + recordings + listOf(rule, window, quit)
    }

    // A null or blank title falls back to the app name, so the header row is never empty.
    val title = s.title?.takeIf { it.isNotBlank() } ?: "TalsaTix"
    val rows = mutableListOf<TrayEntry>()
    // The now-playing block: title + artist as two disabled rows.
    rows += TrayEntry(TRAY_ID_TITLE, null, clip(title), false, false, null)
    // A blank artist drops its row, but the following separator still uses id 3.
    s.artist?.takeIf { it.isNotBlank() }?.let {
        rows += TrayEntry(TRAY_ID_ARTIST, null, clip(it), false, false, null)
    }
    rows += TrayEntry(TRAY_ID_ARTIST + 1, null, null, false, true, null)
    rows.add(
        TrayEntry(
            TRAY_ID_PLAY_PAUSE,
            if (s.status == OsPlayback.PLAYING) OcStr.player_pause else OcStr.player_play,
            null,
            true,
            false,
            TrayCommand.PLAY_PAUSE,
        ),
    )
    // Previous and Next stay listed but are disabled when the player has nothing to step to.
    rows.add(TrayEntry(TRAY_ID_PREVIOUS, OcStr.np_previous, null, s.canPrevious, false, TrayCommand.PREVIOUS))
    rows.add(TrayEntry(TRAY_ID_NEXT, OcStr.tune_next, null, s.canNext, false, TrayCommand.NEXT))
    rows += TrayEntry(TRAY_ID_NEXT + 1, null, null, false, true, null)
    // One-click resume when nothing is playing mid-listen.
    rows += resume
    rows += latest
    rows += recents
    rows += favourites
    rows += recordings
    rows += rule
    rows += window
    rows += quit
    return rows
}

/** The tray tooltip: the title (or the app name) while playing or paused; null while stopped. */
fun trayTooltip(s: OsMediaState): String? {
    // Paused still returns the title; only stopped has no tooltip.
    if (s.status == OsPlayback.STOPPED) return null
    return clip(s.title?.takeIf { it.isNotBlank() } ?: "TalsaTix")
}
