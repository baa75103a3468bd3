package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.clockText
import com.talsatix.app.home.ItemMenuButton
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.library.SavedController
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.MemberButton
import com.talsatix.app.ui.MemberControl
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * A show: its head, Follow (with a [library]), what it is about, then its episodes; a tap opens
 * an episode, its play button plays it.
 */
@Composable
fun ShowScreen(
    show: ShowController,
    library: LibraryController?,
    slug: String,
    reachability: Reachability,
    onPush: (Screen) -> Unit,
    modifier: Modifier,
    saved: SavedController? = null,
) {
    LaunchedEffect(slug) { show.open(slug) }
    val port = LocalPlayback.current
    val slots = LocalDetailSlots.current
    var settingsOpen by remember { mutableStateOf(false) }
    DetailPage(show.state(slug), { show.refresh(slug) }, modifier, "show") { page ->
        val podcast = page.show.podcast
        item { SectionHeading(podcast.title, null) }
        library?.let { lib ->
            item {
                val on = lib.view.podcasts.any { it.id == podcast.id }
                Row(Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("show.follow"), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                    MemberButton(MemberControl(on) {
                        lib.setListed(LibraryList.SUBSCRIPTION, LibraryRow(podcast.id, RecordKind.SHOW, podcast.slug, podcast.title, podcast.image), !on)
                        slots.onFollow(podcast.id, podcast.slug, !on)
                    }, ocString(OcStr.show_following), ocString(OcStr.show_follow))
                    if (on && slots.showSettings != null) {
                        OutlinedButton({ settingsOpen = true }, Modifier.ocTestId("show.settings")) { Text(ocString(OcStr.show_settings)) }
                    }
                }
                if (settingsOpen) slots.showSettings?.invoke(podcast.id, podcast.slug, on) { settingsOpen = false }
            }
        }
        page.show.description?.let { item { ExpandableText(it, 3, ocString(OcStr.show_read_more), ocString(OcStr.show_show_less)) } }
        item { SectionHeading(ocString(OcStr.show_episodes), null) }
        items(page.episodes, key = { it.id }) { ep ->
            val item = episodePlayable(podcast, ep, System.currentTimeMillis())
            OcRow(ep.title, ep.durationSeconds?.let { clockText(it * 1000) }, ep.image ?: podcast.image,
                Modifier.ocTestId("show.episode." + ep.slug).ocClickable(ep.title, Role.Button) { onPush(Screen.Episode(podcast.slug, ep.slug)) },
                menu = item?.let { { ItemMenuButton(it) } },
                trail = item?.let {
                    {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            slots.downloads?.Button(it, compact = true)
                            CardPlayButton(ep.title, { port?.playNow(it) }, testTag = "show.play." + ep.slug)
                        }
                    }
                })
        }
    }
}
