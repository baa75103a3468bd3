package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talsatix.app.player.LocalWideVideo
import com.talsatix.app.player.MiniBar
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.ui.LocalWideInset
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.layout.FrameChrome
import com.talsatix.shared.layout.PlayerChrome

// Builds the content of the desktop shell window: the page column, the mini bar
// or the now-playing pane.
@Composable
private fun desktopShellContent(
    chrome: FrameChrome,
    page: @Composable ColumnScope.() -> Unit,
    playback: DesktopPlayback,
    parts: PlayerParts,
    npOpen: MutableState<Boolean>,
    sheet: MutableState<PlayerSheet?>,
    wideVideo: @Composable (Modifier) -> Unit,
    nowScreen: @Composable (NowPlayingViewModel, PlayerParts) -> Unit,
    windowHeightDp: Float,
) {
    Box(modifier = Modifier.fillMaxSize().testTag("desktop.shell.column")) {
        Column(modifier = Modifier.fillMaxSize()) {
            page()
            // chrome.player holds one value, so the mini bar and the wide pane never show
            // together.
            if (chrome.player == PlayerChrome.BAR) {
                // These callbacks only set state; readers of npOpen and sheet act on it.
                MiniBar(
                    p = playback,
                    onExpand = { npOpen.value = true },
                    isDesktop = true,
                    onQueue = { sheet.value = PlayerSheet.QUEUE },
                    skip = parts.skip.ui,
                )
            }
        }
        // The now-playing pane is laid over the page column.
        if (chrome.player == PlayerChrome.NOW_WIDE) {
            // As the Box's last child, this pane draws above the column and fills the whole
            // window.
            Box(modifier = Modifier.fillMaxSize().testTag("desktop.shell.nowplaying")) {
                // The inset and video slot apply only inside this block, so the page and mini bar
                // never see them.
                CompositionLocalProvider(
                    LocalWideInset provides desktopWideInset().dp,
                    LocalWideVideo provides wideVideo,
                ) { nowScreenContent(nowScreen, windowHeightDp) }
            }
        }
    }
}
