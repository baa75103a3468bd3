package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.shared.player.PlayableItem

/** The platform's download controls the detail screens place. */
interface DownloadSlots {
    @Composable fun stateText(itemId: String?): String?
    @Composable fun entry(itemId: String?): DownloadEntry?
    @Composable fun doneIds(): Set<String>
    @Composable fun Button(item: PlayableItem, compact: Boolean, modifier: Modifier = Modifier)
    @Composable fun BookButton(items: List<PlayableItem>, modifier: Modifier = Modifier)
    @Composable fun BookStatus(items: List<PlayableItem>, modifier: Modifier = Modifier)
    @Composable fun ShowSwitch(podcastId: String, slug: String)
}
