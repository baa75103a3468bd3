package com.talsatix.desktop.shell

import androidx.compose.ui.Modifier
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.search.SearchTab

/** Everything a screen's Compose UI needs beyond its own view state: navigation into the
 *  stack, the search focus slot, and the modifier to wrap its body in. */
class ScreenCtx(
    val push: (Screen) -> Unit,
    val searchFocus: Int,
    val modifier: Modifier,
    val openSearch: () -> Unit = {},
    val searchScope: SearchTab = SearchTab.ALL,
    val openSearchIn: (SearchTab) -> Unit = { openSearch() },
    /** Re-root to a tab. */
    val tab: (Tab) -> Unit = {},
    /** Step back in the nav stack. */
    val back: () -> Unit = {},
    /** Open the global Player. */
    val openPlayer: () -> Unit = {},
)
