package com.talsatix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.NavChrome
import com.talsatix.shared.layout.PlayerChrome

const val FRAME_NOW_PANE_ID = "frame.now.pane"

/**
 * The wide frame: the [sidebar] (told whether to show labels), the [main] region, and the
 * [nowScreen] pane (given its height in dp) when the chrome has one.
 */
@Composable
fun FrameLayout(
    chrome: FrameChrome,
    sidebar: @Composable (Boolean) -> Unit,
    nowScreen: @Composable (Float) -> Unit,
    main: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val height = maxHeight.value
        Row(Modifier.fillMaxSize()) {
            if (chrome.nav != NavChrome.TAB_BAR) sidebar(chrome.nav == NavChrome.SIDEBAR)
            Box(Modifier.weight(1f).fillMaxHeight()) { main() }
            if (chrome.player == PlayerChrome.PANE) {
                Box(Modifier.width(360.dp).fillMaxHeight().ocTestId(FRAME_NOW_PANE_ID)) { nowScreen(height) }
            }
        }
    }
}

/** The title the top bar shows for the frame's current entry. */
class FrameTitle(val text: String)

/** The frame's title: the name of the current tab. */
@Composable
fun frameTitle(frame: FrameNav): FrameTitle = FrameTitle(tabLabel(frame.nav.tab))
