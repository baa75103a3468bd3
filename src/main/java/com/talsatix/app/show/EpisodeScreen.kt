package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.PageNote
import com.talsatix.app.detail.clockText
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.library.SavedController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.SavedKind
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.util.concurrent.Executor

/**
 * An episode: its title and show (a tap opens the show), Play, Save, the transcript when there is
 * one, how far it was heard, the way back after a jump, then its notes.
 */
@Composable
fun EpisodeScreen(
    episode: EpisodeController,
    podcastSlug: String,
    episodeSlug: String,
    reachability: Reachability,
    onPush: (Screen) -> Unit,
    saved: SavedController,
    jumpBack: JumpBack,
    transcripts: TranscriptController,
    progress: EpisodeProgress,
    io: Executor,
    main: Executor,
    schedule: (Long, () -> Unit) -> Unit,
    modifier: Modifier,
) {
    LaunchedEffect(podcastSlug, episodeSlug) { episode.open(podcastSlug, episodeSlug) }
    val port = LocalPlayback.current
    val slots = LocalDetailSlots.current
    val state = episode.state(podcastSlug, episodeSlug)
    var heard by remember(podcastSlug, episodeSlug) { mutableStateOf<PositionInput?>(null) }
    val episodeId = state.value?.episode?.id
    LaunchedEffect(episodeId) {
        if (episodeId != null) io.execute { progress.read(listOf(episodeId))[episodeId]?.let { p -> main.execute { heard = p } } }
    }
    DetailPage(state, { episode.refresh(podcastSlug, episodeSlug) }, modifier, "episode") { record ->
        val item = episodePlayable(record.podcast, record.episode, System.currentTimeMillis())
        item {
            SectionHeading(record.episode.title, record.podcast.title,
                Modifier.ocTestId("episode.show").ocClickable(record.podcast.title, Role.Button) { onPush(Screen.Show(record.podcast.slug)) })
        }
        item {
            Row(Modifier.padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                if (item != null) {
                    PrimaryPlayButton(ocString(OcStr.player_play), record.episode.title) { port?.playNow(item) }
                    val on = saved.items.any { it.kind == SavedKind.SAVED && it.id == item.id }
                    OutlinedButton({ saved.save(item, !on) }, Modifier.ocTestId("episode.save")) {
                        Text(ocString(if (on) OcStr.episode_saved else OcStr.episode_save))
                    }
                    slots.downloads?.Button(item, compact = false, Modifier.ocTestId("episode.download"))
                    if (port != null && jumpBack.offer?.mediaId == item.id) {
                        OutlinedButton({ jumpBack.back(port) }) { Text(ocString(OcStr.episode_jump_back)) }
                    }
                }
                if (record.transcript != null) {
                    OutlinedButton({ onPush(Screen.Transcript(podcastSlug, episodeSlug)) }, Modifier.ocTestId("episode.transcript")) {
                        Text(ocString(OcStr.episode_transcript))
                    }
                }
            }
        }
        slots.transcriptNote(record.episode.id)?.let { note -> item { note() } }
        heard?.let { p ->
            item { PageNote(if (p.completed) ocString(OcStr.episode_played) else ocString(OcStr.episode_heard_to, clockText(p.positionMs))) }
        }
        record.description?.let { item { ExpandableText(it, 6, ocString(OcStr.show_read_more), ocString(OcStr.show_show_less)) } }
    }
}
