package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.talsatix.app.player.CloseVia
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.nowShareUrl
import com.talsatix.app.station.OpenHost
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.FrameNav
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.video.DesktopVideoPanel
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.kindOf
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr

// Extra side inset on desktop: 12dp minus the shared screen padding, never negative.
fun desktopWideInset(): Dp = (12.dp - OcDimens.screenPadding).coerceAtLeast(0.dp)

val DesktopTopBarHeight: Dp = 48.dp

private fun playNow(playback: DesktopPlayback, item: PlayableItem) {
    playback.play(listOf(item), 0)
}

private fun showNotice(notice: MutableState<OcStr?>, text: OcStr) {
    notice.value = text
}

private fun copyLink(clipboard: LinkClipboard, url: String) {
    clipboard.copy(url)
}

// Sends the item's title with its share link, if the item has one.
private fun shareNowPlaying(
    send: (String, String) -> Unit,
    item: PlayableItem,
    station: CatalogStation?,
) {
    nowShareUrl(item, station)?.let { url ->
        send(item.title, url)
    }
}

private fun recordNav(history: DesktopHistory?, next: NavState) {
    // With no history, navigation goes unrecorded.
    history?.record(next)
}

private fun DisposableEffectScope.attachHistory(
    history: DesktopHistory,
    frame: FrameNav,
): DisposableEffectResult {
    history.attach(frame)
    // Detaching on dispose keeps the history from holding a frame that has left composition.
    return onDispose {
        history.detach(frame)
    }
}

private fun DisposableEffectScope.bindShortcuts(
    shortcuts: ShortcutsHandle,
    runner: ShortcutRunner,
): DisposableEffectResult {
    shortcuts.setHandler(runner::run)
    return onDispose {
        // Clearing the handler on dispose stops shortcuts from reaching a runner that has left
        // composition.
        shortcuts.setHandler(null)
    }
}

// Station screens go through the opener; other screens are pushed only if the desktop hosts them.
private fun openScreen(
    home: DesktopHome,
    host: OpenHost,
    screens: DesktopScreens,
    frame: FrameNav,
    screen: Screen,
) {
    if (screen is Screen.PlayStation) {
        // No known station is passed here, so the opener has only the slug.
        home.opener.open(screen.slug, null, host)
    } else if (screens.hosts(screen)) {
        frame.push(screen)
    } else {
        // Unhosted screens are logged and not pushed, so the frame stays as it was.
        UiLog.i("OcNav", "unhosted kind=" + kindOf(screen))
    }
}

private fun openStation(
    home: DesktopHome,
    host: OpenHost,
    slug: String,
    known: CatalogStation?,
) {
    home.opener.open(slug, known, host)
}

private fun focusSearch(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    searchFocus: MutableIntState,
) {
    // The scope is set before the tab switch, so the Search tab sees the reset scope when it
    // opens.
    searchScope.value = SearchTab.ALL
    frame.tap(Tab.SEARCH)
    // The counter only grows, so every call gives readers a new value even when the Search tab is
    // already showing and the scope is unchanged.
    searchFocus.intValue = searchFocus.intValue + 1
}

private fun focusSearchIn(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    searchFocus: MutableIntState,
    scope: SearchTab,
) {
    // The scope is set before the tab switch, so the Search tab sees the chosen scope when it
    // opens.
    searchScope.value = scope
    frame.tap(Tab.SEARCH)
    searchFocus.intValue = searchFocus.intValue + 1
}

private fun enqueueItem(
    playback: DesktopPlayback,
    item: PlayableItem,
    where: QueueWhere,
    done: (EnqueueResult) -> Unit,
) {
    playback.enqueue(item, where, done)
}

@Composable
private fun DesktopVideoSlot(videoCovered: Boolean, m: Modifier) {
    DesktopVideoPanel(m, videoCovered)
}

private fun DisposableEffectScope.videoStageEffect(): DisposableEffectResult =
    onDispose { }

// Closes the player and its sheet before navigating to the target.
private fun goToTarget(
    push: (Screen) -> Unit,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    target: GoToTarget,
) {
    // Both are cleared before the push, so the new screen is not left under an open player or
    // sheet.
    npOpen.value = false
    sheet.value = null
    push(target.screen)
}

private fun pushStation(push: (Screen) -> Unit, slug: String, hint: StationHint?) {
    push(Screen.PlayStation(slug, hint))
}

/**
 * Every close route does the same thing, so the route is ignored.
 */
private fun closePlayer(npOpen: MutableState<Boolean>, @Suppress("UNUSED_PARAMETER") via: CloseVia) {
    npOpen.value = false
}

private fun showSheet(sheet: MutableState<PlayerSheet?>, next: PlayerSheet?) {
    sheet.value = next
}
