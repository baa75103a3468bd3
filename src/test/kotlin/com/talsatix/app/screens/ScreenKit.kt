package com.talsatix.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.ui.playback.LocalPlayback

/** A player that keeps what it was asked to play. */
class RecordingPort : PlaybackPort {
    val played = ArrayList<PlayableItem>()
    override var now: NowState? = null
    override val queueCurrent = 0
    override val queueCount = 0
    override fun nowItem() = played.lastOrNull()
    override fun positionMs() = 0L
    override fun play(items: List<PlayableItem>, start: Int) {
        played += items[start]
    }
    override fun playNow(item: PlayableItem) {
        played += item
    }
    override fun playAt(index: Int) = Unit
    override fun playPrevious() = Unit
    override fun toggle() = Unit
    override fun stop() = Unit
    override fun seekTo(positionMs: Long, by: SeekBy) = Unit
    override fun setSpeed(speed: Float) = Unit
    override fun skip(dir: SkipDir) = Unit
}

/** A screen stack as the shell keeps it: the top one is drawn. */
class Nav(first: Screen) {
    val stack = mutableStateListOf(first)
    val top: Screen get() = stack.last()
    fun push(screen: Screen) {
        stack += screen
    }
}

/** The screens as the desktop hosts them (English, no artwork fetched), playing into [port]. */
@Composable
fun Hosted(port: PlaybackPort, content: @Composable () -> Unit) = DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) {
    CompositionLocalProvider(LocalPlayback provides port, LocalArtworkLoader provides null, content = content)
}
