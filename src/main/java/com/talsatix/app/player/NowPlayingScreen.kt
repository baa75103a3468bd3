/*
 * Lays out Now Playing from the playback port, the NowState snapshot and NowInfo. The port
 * supplies the current PlayableItem, which drives the video, share and subtitle links. `playing`
 * supplies titles, artwork, duration, speed and play state. Position is polled every 250 ms into
 * local state that the slider and waveform read. A seek writes to that state at once, so the thumb
 * does not snap back before the next poll. Sheets open only through onChapterSheet, and closing
 * goes through onClose.
 */
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.clockText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.localReducedMotion
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalWideInset
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/**
 * Test ids attached with ocTestId, so UI tests can find each control.
 */
const val NOW_PLAY_ID = "now.play"
const val NOW_CLOSE_ID = "now.close"
const val NOW_TITLE_ID = "now.title"
const val NOW_SPEED_ID = "now.speed"
const val NOW_RING_ID = "now.ring"
const val NOW_VIDEO_ID = "now.video"

/** Test id of Now Playing in [layout]. */
fun nowLayoutTestId(layout: NowLayout): String = "now." + layout.name.lowercase()

/**
 * Now Playing for [playing]: artwork, titles (the subtitle goes to the show or station), the
 * live title, the opening state, the seek bar with [peaks], the controls, and the buttons that
 * open the player sheets through [onChapterSheet]. [canvasHeight] is the height it lays out in.
 */
@Composable
fun NowPlayingScreen(
    playback: PlaybackPort,
    parts: PlayerParts,
    playing: NowState,
    app: NowInfo,
    chapterActive: Boolean,
    onGoTo: (GoToTarget) -> Unit,
    onOpenStation: (String, StationHint?) -> Unit,
    onClose: (CloseVia) -> Unit,
    onChapterSheet: (PlayerSheet?) -> Unit,
    opening: Opening?,
    retryPhase: OpenPhase?,
    provisional: Boolean,
    onRetry: () -> Unit,
    onStopOpening: () -> Unit,
    share: NowShare?,
    @Suppress("UNUSED_PARAMETER") useChapterImage: Boolean,
    showBackdrop: Boolean,
    @Suppress("UNUSED_PARAMETER") chromeExpanded: Boolean,
    peaks: FloatArray?,
    layout: NowLayout,
    onSeekActivity: () -> Unit,
    canvasHeight: Float,
) {
    // Can be null when nothing is loaded. Every link and action below that needs the item checks
    // for null first.
    val item = playback.nowItem()
    var position by remember { mutableLongStateOf(0L) }
    // Keyed on mediaId, so a new item restarts the loop. The loop ends when the screen leaves
    // composition.
    LaunchedEffect(playing.mediaId) {
        while (true) { position = playback.positionMs(); delay(250) }
    }
    Column(
        Modifier.fillMaxSize()
            .then(if (showBackdrop) Modifier.background(MaterialTheme.colorScheme.surface) else Modifier)
            .verticalScroll(rememberScrollState())
            .padding(OcDimens.screenPadding)
            .padding(horizontal = LocalWideInset.current)
            .ocTestId(nowLayoutTestId(layout)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // PANE sits inside the frame, so it has no close button of its own.
            if (layout != NowLayout.PANE) {
                IconButton({ onClose(CloseVia.BUTTON) }, Modifier.ocTestId(NOW_CLOSE_ID)) {
                    Icon(ocIcon(OcIcon.chevron_down), ocString(OcStr.np_close))
                }
            }
            Spacer(Modifier.weight(1f))
            val session = LocalVideoSession.current
            // The video is looked up by item id, plus the live title for radio only; other kinds
            // pass null for the title.
            val videoId = itemVideo(item?.id, app.live.title.takeIf { item?.kind == PlayableKind.RADIO })
            // Hidden while that same video is already open.
            if (session != null && videoId != null && videoState() != VideoState.Open(videoId)) {
                TextButton({ session.open(videoId) }, Modifier.ocTestId(NOW_VIDEO_ID)) { Text(ocString(OcStr.np_video)) }
            }
            // Offered only when share.text yields a link for the item; no station is passed here.
            if (share != null && item != null && share.text(item, null) != null) {
                TextButton({ share.send(item, null) }) { Text(ocString(OcStr.np_share)) }
            }
            TextButton({ onChapterSheet(PlayerSheet.OPTIONS) }) { Text(ocString(OcStr.np_options)) }
        }
        // Art is 35% of the canvas height, clamped to 96..320 dp. For example, 600 → 210 dp, and
        // 200 → 70 → 96 dp.
        val art = (canvasHeight * 0.35f).coerceIn(96f, 320f).dp
        val video = LocalWideVideo.current
        // The wide video, when provided, takes the place of the ring and art entirely.
        if (video != null) video(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) else Box(contentAlignment = Alignment.Center) {
            // The ring with its bars goes around the art, at most as tall as the largest art.
            val ring = (art * 1.8f).coerceAtMost(320.dp)
            val spectrum = LocalRingSpectrum.current
            NowRing(nowRingMode(spectrum, opening, playing.playing, localReducedMotion.current), Modifier.size(ring).ocTestId(NOW_RING_ID), spectrum)
            // The tile is sized from the capped ring, not from `art`. With art 210 the ring is 378
            // capped to 320, so the tile is about 178 dp. The song's artwork wins over the item's.
            OcArtworkTile(playing.songArtwork ?: playing.artwork, playing.title, Modifier.size(ring / 1.8f), fallbackUrl = playing.artwork)
        }
        Text(playing.title, Modifier.ocTestId(NOW_TITLE_ID), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        playing.subtitle?.let { sub ->
            val target = item?.ref?.podcastSlug?.let { GoToTarget(Screen.Show(it)) }
            val station = item?.stationSlug?.takeIf { item.kind == PlayableKind.RADIO }
            Text(
                sub,
                Modifier.clickable(enabled = target != null || station != null) {
                    if (target != null) onGoTo(target) else if (station != null) onOpenStation(station, StationHint(item.title, item.artwork))
                },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The live title is read from `app`; the chapter list further down comes from
        // parts.nowInfo.
        app.live.title?.let {
            // The text is skipped when it repeats the subtitle, but the rating still shows.
            if (it != playing.subtitle) Text(it, style = MaterialTheme.typography.bodyMedium)
            NowSongRating(it)
        }
        if (item != null && item.kind == PlayableKind.RADIO) NowStationActions(item)
        // The opening status and its buttons appear only while playback is provisional. Retry
        // appears only after the FAILED phase.
        if (opening != null && provisional) {
            Text(ocString(OcStr.np_opening, opening.name ?: opening.slug), style = MaterialTheme.typography.bodyMedium)
            Row {
                if (retryPhase == OpenPhase.FAILED) TextButton(onRetry) { Text(ocString(OcStr.home_retry)) }
                TextButton(onStopOpening) { Text(ocString(OcStr.action_cancel)) }
            }
        }
        val duration = playing.durationMs
        // There is no seek bar for live items or an unknown or zero duration, which also keeps the
        // divisions below from using zero.
        if (!playing.kind.isLive() && duration != null && duration > 0) {
            // The fraction is not clamped here; Peaks treats any value of 1 or more as all played.
            peaks?.let { Peaks(it, position.toFloat() / duration) }
            Slider(
                value = (position.toFloat() / duration).coerceIn(0f, 1f),
                onValueChange = { f ->
                    position = (f * duration).toLong()
                    playback.seekTo(position, SeekBy.SLIDER)
                    onSeekActivity()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(clockText(position) + " / " + clockText(duration), style = MaterialTheme.typography.labelMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            if (!playing.kind.isLive()) {
                // The skip buttons exist only for on-demand items.
                IconButton({ playback.skip(SkipDir.BACK) }) { Icon(ocIcon(OcIcon.skip_back), ocString(OcStr.desktop_keys_skip_back)) }
            }
            IconButton({ playback.toggle() }, Modifier.size(OcDimens.nowPrimary).ocTestId(NOW_PLAY_ID)) {
                Icon(
                    ocIcon(if (playing.playing) OcIcon.pause else OcIcon.play),
                    ocString(if (playing.playing) OcStr.player_pause else OcStr.player_play),
                )
            }
            if (!playing.kind.isLive()) {
                IconButton({ playback.skip(SkipDir.FORWARD) }) { Icon(ocIcon(OcIcon.skip_forward), ocString(OcStr.desktop_keys_skip_forward)) }
            }
            if (playing.speedAllowed) {
                TextButton(
                    { playback.setSpeed(SPEED_STEPS[(SPEED_STEPS.indexOf(playing.speed) + 1) % SPEED_STEPS.size]) },
                    Modifier.ocTestId(NOW_SPEED_ID),
                ) { Text("${playing.speed}×") }
            }
        }
        Row {
            if (parts.nowInfo.chapterList().isNotEmpty()) {
                // Acts as a toggle: while the chapter sheet is active, a tap passes null and
                // closes it.
                TextButton({ onChapterSheet(if (chapterActive) null else PlayerSheet.CHAPTERS) }) { Text(ocString(OcStr.np_chapters)) }
            }
            // Offered only when there is more than one item to choose from.
            if (playback.queueCount > 1) TextButton({ onChapterSheet(PlayerSheet.QUEUE) }) { Text(ocString(OcStr.np_queue)) }
        }
        NowVolume()
    }
}

/**
 * Draws one bar per peak, each 4 + 28·p dp tall with p clamped to 0..1. Bar i is coloured as
 * played when i < size × played; with 100 peaks and played 0.25, bars 0..24 are coloured.
 */
@Composable
private fun Peaks(peaks: FloatArray, played: Float) {
    Row(Modifier.fillMaxWidth().heightIn(max = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        peaks.forEachIndexed { i, p ->
            val done = i < peaks.size * played
            Spacer(
                Modifier.weight(1f).padding(horizontal = 0.5.dp).size(height = (4 + 28 * p.coerceIn(0f, 1f)).dp, width = 1.dp)
                    .background(if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
            )
        }
    }
}
