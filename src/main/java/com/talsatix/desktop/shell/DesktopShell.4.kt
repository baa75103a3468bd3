package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.PlayerSheets
import com.talsatix.app.ui.FrameNav
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.search.SearchTab

// Desktop shell: wires the shared feature screens and chrome into the desktop frame,
// providing the platform dependencies each one needs.
@Composable
fun DesktopShell(you: DesktopYou? = null, playback: DesktopPlayback? = null, cancel: (() -> Unit)? = null, lib: DesktopLibrary? = null) {
    // These flags live outside the frame content, so the player and More callbacks below can
    // change them and the next recomposition sees the new values.
    var npOpen by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<PlayerSheet?>(null) }
    var searchScope by remember { mutableStateOf(SearchTab.ALL) }
    var moreOpen by remember { mutableStateOf(false) }
    DesktopShellFrame(you, playback, cancel, lib) { frame: FrameNav, push: (Screen) -> Unit, parts: PlayerParts, account: String? ->
        if (playback != null) {
            // Leaving the player for a target or for the bookmarks closes the sheet and now-playing first.
            PlayerSheets(
                playback,
                parts,
                sheet,
                { sheet = it },
                { target: GoToTarget ->
                    sheet = null
                    npOpen = false
                    push(target.screen)
                },
                {
                    sheet = null
                    npOpen = false
                    // With no library the bookmarks request is skipped, but the library tab is
                    // still tapped.
                    lib?.library?.showBookmarks()
                    frame.tap(Tab.LIBRARY)
                },
            )
        }
        // The panel is composed only while moreOpen is set; its dismiss callback clears the flag,
        // which removes it.
        if (moreOpen) {
            DesktopMore(
                account != null,
                (you?.app?.auth?.ui?.session as? SessionState.SignedIn)?.account,
                { moreOpen = false },
                { s: Screen ->
                    npOpen = false
                    push(s)
                },
                { t: Tab ->
                    npOpen = false
                    // Opening search from here always starts on the full scope.
                    if (t == Tab.SEARCH) {
                        searchScope = SearchTab.ALL
                    }
                    // Tabs other than search leave searchScope as it was.
                    frame.tap(t)
                },
            )
        }
    }
}
