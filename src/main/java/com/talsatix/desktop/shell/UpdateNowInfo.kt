package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback

/** Show the now-playing info panel with the current item while info is active, hide it otherwise. */
@Composable internal fun updateNowInfo(infoActive: Boolean, mediaId: String?, home: DesktopHome, playback: DesktopPlayback) =
    LaunchedEffect(infoActive, mediaId) {
        // Runs when infoActive flips or another item plays, so the panel follows the playing item.
        if (infoActive) home.nowInfo.show(playback.nowItem()) else home.nowInfo.hide()
    }
