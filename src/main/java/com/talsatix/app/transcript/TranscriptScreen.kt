package com.talsatix.app.transcript

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.clockText
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.player.SeekBy
import com.talsatix.ui.playback.LocalPlayback

/** An episode's transcript, line by line; a tap on a line seeks there while the episode plays. */
@Composable
fun TranscriptScreen(transcripts: TranscriptController, podcastSlug: String, episodeSlug: String, modifier: Modifier) {
    LaunchedEffect(podcastSlug, episodeSlug) { transcripts.open(podcastSlug, episodeSlug) }
    val port = LocalPlayback.current
    val state = transcripts.state(podcastSlug, episodeSlug)
    DetailPage(state, { transcripts.open(podcastSlug, episodeSlug) }, modifier, "transcript") { record ->
        item { SectionHeading(record.episode.title, record.podcast.title) }
        val id = episodePlayable(record.podcast, record.episode, Long.MAX_VALUE)?.id
        items(record.transcript?.lines.orEmpty()) { line ->
            Row(
                Modifier.fillMaxWidth().ocClickable(line.text, Role.Button) {
                    if (port != null && id != null && port.now?.mediaId == id) port.seekTo(line.startMs, SeekBy.BUTTON)
                }.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            ) {
                Text(clockText(line.startMs), Modifier.padding(end = OcDimens.gap), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(line.text)
            }
        }
    }
}
