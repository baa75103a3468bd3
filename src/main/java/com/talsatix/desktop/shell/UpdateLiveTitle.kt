/*
 * Pushes a stream title into the info panel's live section whenever the playing state changes.
 */
package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.localStreamTitle

/** Push the stream's current title into the info panel's live section. */
@Composable internal fun updateLiveTitle(
    playing: NowState?,
    home: DesktopHome,
    playback: DesktopPlayback,
) = LaunchedEffect(playing) {
    // Built from the playing state plus the playback's item at the time the effect runs.
    home.nowInfo.live.localTitle(localStreamTitle(playing, playback.nowItem()))
}
