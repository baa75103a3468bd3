package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.localGreetingInBar
import com.talsatix.app.player.NowLayout
import com.talsatix.app.station.localStationOpen
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.FrameNav
import com.talsatix.app.ui.NavRail
import com.talsatix.app.ui.TopBar
import com.talsatix.app.ui.desktopShelfStyle
import com.talsatix.app.ui.frameTitle
import com.talsatix.app.ui.localCanOpen
import com.talsatix.app.ui.localDetailSlots
import com.talsatix.app.ui.localShelfStyle
import com.talsatix.app.ui.localWideInset
import com.talsatix.app.ui.tabTapLeavesNowPlaying
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.platform.localScreenWidthDp
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Desktop top-bar height. */
private val DesktopTopBarHeight = 50.dp

/**
 * Renders the frame's entries, each through [shellEntryContent] with the shell's
 * navigation, search and now-playing state.
 */
@Composable
private fun ColumnScope.shellEntries(
    frame: FrameNav,
    screens: DesktopScreens,
    push: (Screen) -> Unit,
    openSearch: () -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    history: DesktopHistory?,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>,
) {
    frame.Entry { screen, Label ->
        shellEntryContent(
            screens, this, push, openSearch, openSearchIn, frame, history,
            searchFocus, searchScope, npOpen, screen, Label,
        )
    }
}

/**
 * The column content of the desktop shell: the header, the top bar (except on Surf), the
 * frame's entries under the desktop composition-local overrides, and the pending notice.
 */
@Composable
private fun ColumnScope.desktopColumn(
    header: @Composable () -> Unit,
    current: Screen,
    greeting: String,
    frame: FrameNav,
    history: DesktopHistory?,
    screens: DesktopScreens,
    lib: DesktopLibrary?,
    openSearch: () -> Unit,
    canOpen: (Screen) -> Boolean,
    openStation: (String, String) -> Unit,
    detailSlots: DesktopDetailSlots,
    chrome: FrameChrome?,
    columnWidthDp: Int,
    push: (Screen) -> Unit,
    openSearchIn: (SearchTab) -> Unit,
    searchFocus: MutableIntState,
    searchScope: MutableState<SearchTab>,
    npOpen: MutableState<Boolean>,
    notice: MutableState<OcStr?>,
) {
    header()
    // Surf gets no top bar, so its entries start right under the header.
    val onSurf = current == Screen.Surf
    if (!onSurf) {
        // The Waves root shows the greeting instead of the frame title, which matches
        // localGreetingInBar being true below.
        val title =
            if (current == Screen.Root(Tab.WAVES)) greeting else frameTitle(frame).text
        // The bar draws its own back button only when no DesktopHistory is given and the frame has
        // an entry below the current one.
        val canBack = history == null && frame.nav.depth > 1
        // There is no search button when the shell does not host the search root, or when search
        // is already showing.
        val showSearch = screens.hosts(Screen.Root(Tab.SEARCH))
            && current != Screen.Root(Tab.SEARCH)
        // Only the library root shows the syncing state in the bar.
        val barSyncing =
            current == Screen.Root(Tab.LIBRARY) && lib?.library?.syncing == true
        // The action registered for the current entry, if any.
        val barAction = frame.barActions[frame.nav.currentKey]
        // Downloads, add and settings have no use on desktop, so they stay off or do nothing.
        TopBar(
            title = title,
            back = canBack,
            search = showSearch,
            downloads = false,
            onBack = remember(frame) { { frame.back() } },
            onSearch = openSearch,
            onDownloads = {},
            onAdd = {},
            syncing = barSyncing,
            onSettings = null,
            barAction = barAction,
            height = DesktopTopBarHeight,
        )
    }
    // These overrides reach only the entries; the top bar and the notice are outside them.
    CompositionLocalProvider(
        localCanOpen provides canOpen,
        localStationOpen provides openStation,
        localDetailSlots provides detailSlots,
        localGreetingInBar provides true,
        // Without a tab bar the bodies keep the current screen width; otherwise they get the column's.
        localScreenWidthDp provides (
            if (chrome != null && chrome.nav != NavChrome.TAB_BAR) localScreenWidthDp.current
            else columnWidthDp),
        localShelfStyle provides desktopShelfStyle,
        localWideInset provides desktopWideInset().dp,
    ) {
        shellEntries(
            frame, screens, push, openSearch, openSearchIn, history,
            searchFocus, searchScope, npOpen,
        )
    }
    // The pending notice, if any, as a quiet line below the entries.
    readNotice(notice)?.let { n ->
        val s = ocString(n)
        Text(
            text = s,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        )
    }
}

/**
 * Frame-local tab tap: tapping SEARCH resets the search scope to all before the frame switches tabs.
 */
private fun tapFrameTab(
    frame: FrameNav,
    searchScope: MutableState<SearchTab>,
    tab: Tab,
) {
    // The scope is reset before the tab switches, so the search screen always opens on ALL.
    if (tab == Tab.SEARCH) writeSearchScope(searchScope, SearchTab.ALL)
    frame.tap(tab)
}

/** Rail tab tap: closes the now-playing column when the tap should leave it, then switches tabs. */
private fun tapNavTab(
    onTab: (Tab) -> Unit,
    npOpen: MutableState<Boolean>,
    t: Tab,
) {
    // Now-playing is closed before onTab runs, so the new tab never opens behind it.
    if (tabTapLeavesNowPlaying(readNpOpen(npOpen))) writeNpOpen(npOpen, false)
    onTab(t)
}

/**
 * Shows the rail for the frame's current tab; tab taps go through tapNavTab, and the more action
 * only sets moreOpen to true.
 */
@Composable
private fun navRailSection(
    frame: FrameNav,
    onTab: (Tab) -> Unit,
    tabs: List<Tab>,
    npOpen: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    labels: Boolean,
) {
    val tab = frame.nav.tab
    // The lambda is rebuilt only when onTab changes. npOpen is read at tap time, so its value is
    // never stale.
    val onTabTap = remember(onTab) { { Tab: Tab -> tapNavTab(onTab, npOpen, Tab) } }
    val onMore = remember { { writeMoreOpen(moreOpen, true) } }
    NavRail(tab, onTabTap, onMore, labels, tabs)
}

/** The now-playing screen laid out as a pane of height [h]. */
@Composable
private fun nowPlayingPane(nowScreen: @Composable (NowLayout, Float) -> Unit, h: Float) = nowScreen(NowLayout.PANE, h)

/** The now-playing screen in its wide layout at the window's height. */
@Composable
private fun widePlayingPane(nowScreen: @Composable (NowLayout, Float) -> Unit, windowHeightDp: Float) = nowScreen(NowLayout.WIDE, windowHeightDp)
