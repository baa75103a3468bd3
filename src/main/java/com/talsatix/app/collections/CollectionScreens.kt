package com.talsatix.app.collections

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.CardRow
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.home.rememberCardPlay
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.collections.CollectionPage
import com.talsatix.shared.collections.CollectionsHub
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability

/** The collections hub: one row per collection; a tap opens it. */
@Composable
fun CollectionsScreen(hub: DetailRead<CollectionsHub>, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) {
    LaunchedEffect(hub) { hub.open(HUB) }
    DetailPage(hub.state(HUB), { hub.refresh(HUB) }, modifier, "collections") { page ->
        items(page.cards, key = { it.id }) { c ->
            OcRow(c.title, c.count.takeIf { it > 0 }?.toString(), c.image,
                Modifier.ocTestId("collection." + c.id).ocClickable(c.title, Role.Button) { onPush(Screen.Collection(c.id)) })
        }
    }
}

/** One collection: its title, what it is about, then its cards. */
@Composable
fun CollectionScreen(collection: DetailRead<CollectionPage>, slug: String, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) {
    LaunchedEffect(slug) { collection.open(slug) }
    val play = rememberCardPlay(onPush)
    DetailPage(collection.state(slug), { collection.refresh(slug) }, modifier, "collection") { page ->
        item { SectionHeading(page.title, null) }
        page.about?.let { item { PageNote(it) } }
        items(page.items, key = { it.id }) { CardRow(it, onPush, play) }
    }
}

private const val HUB = ""
