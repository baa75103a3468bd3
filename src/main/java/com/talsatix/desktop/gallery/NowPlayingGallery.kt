/*
 * Renders a desktop preview of the Now Playing and station composables, filled from an optional
 * PlaybackPort or from fixed sample data. It builds one NowState, gives it a duration if it has
 * none, then derives the position, chapter list, station record and track row before laying
 * everything out in a single column. Text comes from NowPlayingKeys through ocString. Every
 * callback passed in here is an empty lambda, so nothing shown can change playback.
 */
package com.talsatix.desktop.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.player.BackPillChip
import com.talsatix.app.player.ChapterButton
import com.talsatix.app.player.EpisodeChapterRow
import com.talsatix.app.player.GlyphButton
import com.talsatix.app.player.NowRing
import com.talsatix.app.player.NowRingMode
import com.talsatix.app.player.SegmentedSeekBar
import com.talsatix.app.player.nowRingMode
import com.talsatix.app.station.StationAbout
import com.talsatix.app.station.StationActions
import com.talsatix.app.station.StationJustPlayed
import com.talsatix.app.station.StationOnAir
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.BackPill
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Desktop gallery of the Now Playing surfaces. Shows the state of the given
 * [PlaybackPort], or a sample episode when there is none.
 */
@Composable
fun NowPlayingGallery(port: PlaybackPort? = null) {
    // The sample is used whenever there is no port or the port's now is null; its null duration
    // means the ten-minute fallback below always applies to it.
    val sample = NowState(
        mediaId = "gallery",
        kind = PlayableKind.PODCAST_EPISODE,
        title = ocString(NowPlayingKeys.title),
        subtitle = ocString(NowPlayingKeys.subtitle),
        artwork = null,
        playing = true,
        durationMs = null,
        speed = 1f,
    )
    val live = port?.now
    // A port alone is not enough: a non-null port whose now is null still falls back to the
    // sample.
    val now = live ?: sample
    // Without a duration the seek bar gets a ten-minute one.
    val np = if (now.durationMs == null) now.copy(durationMs = 600000L) else now
    // Without a port the position is 0, so the seek bar starts at the beginning.
    val positionMs = port?.positionMs() ?: 0L
    // Chapter i starts at i × 200000 ms, so the third one starts at 400000 ms. Only the chapter at
    // index 1 carries a link; the rest get null.
    val ch = NowPlayingKeys.chapters.mapIndexed { i, k ->
        EpisodeChapter(i * 200000L, ocString(k), null, if (i == 1) "https://example.org/" else null)
    }
    val station = StationRecord(
        station = CatalogStation("gallery", "gallery", ocString(NowPlayingKeys.stationName)),
        about = ocString(NowPlayingKeys.about),
    )
    val tr = TrackRow(title = ocString(NowPlayingKeys.track), artist = ocString(NowPlayingKeys.artist))
    // One set of empty actions is shared by all three station surfaces below.
    val nop = StationActions({ }, { })
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Text(np.title, modifier = Modifier.ocTestId("gallery.np.title").padding(horizontal = OcDimens.screenPadding), style = MaterialTheme.typography.titleMedium)
        Row(modifier = Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.Top) {
            // One ring per mode, then the ring for the current state.
            NowRingMode.entries.forEach { mode ->
                Box(modifier = Modifier.size(96.dp).ocTestId("gallery.np.ring.${mode.name}")) {
                    NowRing(mode, modifier = Modifier.size(96.dp))
                }
            }
            Box(
                modifier = Modifier.size(96.dp).ocTestId("gallery.np.ring.now"),
            ) {
                // Only np.playing changes this ring's mode; the other three arguments are fixed at
                // null, null and false.
                NowRing(nowRingMode(null, null, np.playing, false), modifier = Modifier.size(96.dp))
            }
        }
        // Seek bar at the port's position.
        SegmentedSeekBar(state = np, positionMs = positionMs, chapters = ch, themeBg = null, onSeek = {}, onDisarmSleep = {})
        // Chapter buttons, a glyph button and the back pill.
        Row(modifier = Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.Top) {
            // The two chapter buttons pass both flags true and then both false, so both extremes
            // appear side by side.
            ChapterButton(true, true, {})
            ChapterButton(false, false, {})
            GlyphButton(OcIcon.more, ocString(OcStr.tab_you), {})
            BackPillChip(BackPill(65_000L, 0L), {})
        }
        // Chapter row + station surfaces.
        EpisodeChapterRow(ch[1], true, {}, {})
        StationOnAir(current = tr, nop)
        // The same track row serves as the on-air item and as the only just-played entry.
        StationJustPlayed(listOf(tr), nop)
        StationAbout(station, themeBg = null, actions = nop)
    }
}
