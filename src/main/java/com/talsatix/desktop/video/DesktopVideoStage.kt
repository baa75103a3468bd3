package com.talsatix.desktop.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.talsatix.app.player.LocalVideoFullIsExpand
import com.talsatix.app.player.LocalVideoSession
import com.talsatix.app.player.VideoPresentation
import com.talsatix.app.player.VideoStage
import com.talsatix.app.player.videoState
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.platform.OcBackHandler

val LocalVideoEmbed = staticCompositionLocalOf<VideoEmbed?> { null }

/**
 * The embed-mode video picture for the desktop, laid out over the whole available area and
 * following [VideoPresentation]'s inline / full state. Shown only while a video is open and the
 * [LocalVideoEmbed] is in [EmbedMode.EMBED]. [covered] is true while app chrome overlays the
 * stage and is passed on to the embed.
 */
@Composable
fun DesktopVideoStage(covered: Boolean) {
    val embed = LocalVideoEmbed.current ?: return
    // Renders nothing unless a video is open and the embed is in EMBED mode.
    if (videoState() !is VideoState.Open || embed.mode != EmbedMode.EMBED) return
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        StageBody(
            embed,
            VideoPresentation.inline,
            VideoPresentation.full,
            covered,
            Modifier,
        )
    }
}

/**
 * Video confined to [modifier]'s bounds instead of the whole window, using the same rendering as
 * [DesktopVideoStage]. The view is always inline and never full here. [covered] is passed on to
 * the embed.
 */
@Composable
fun DesktopVideoPanel(modifier: Modifier, covered: Boolean) {
    val embed = LocalVideoEmbed.current ?: return
    // Unlike DesktopVideoStage, this draws without checking the video state or the embed mode.
    StageBody(embed, inline = true, full = false, covered = covered, modifier = modifier)
}

/**
 * Shared stage rendering for [DesktopVideoStage] and [DesktopVideoPanel]: the [VideoStage] frame
 * whose slot publishes its on-window rect to [embed]. Back leaves fullscreen (else closes the
 * video) via [OcBackHandler]; the slot clears on dispose, and [covered] is forwarded to [embed].
 */
@Composable
private fun StageBody(
    embed: VideoEmbed,
    inline: Boolean,
    full: Boolean,
    covered: Boolean,
    modifier: Modifier,
) {
    val session = LocalVideoSession.current

    // Back while fullscreen leaves fullscreen; otherwise it closes the video.
    OcBackHandler {
        if (full) VideoPresentation.full = false else session?.close()
    }

    // Clear the embed's stage rect when this stage's composition tears down.
    DisposableEffect(embed) {
        // Keyed on the embed, so if a different embed is provided, the old one has its slot
        // cleared before the new one is used.
        onDispose { embed.slot(null) }
    }
    // Tell the embed whether app chrome currently covers the stage.
    LaunchedEffect(covered, embed) {
        // The embed is part of the key so a newly provided embed also receives the current covered
        // value, not only later changes.
        embed.covered(covered)
    }

    CompositionLocalProvider(LocalVideoFullIsExpand provides true) {
        // The toggle flips the `full` passed in, not the live VideoPresentation.full; from the
        // panel (full = false) it always sets fullscreen on.
        VideoStage(
            inline,
            full,
            null,
            { VideoPresentation.full = !full },
            { session?.close() },
            modifier,
        ) { box ->
            Box(
                box
                    .background(Color.Black)
                    // Publish the slot's window bounds so the embed can place its picture there.
                    .onGloballyPositioned { c ->
                        val r = c.boundsInWindow()
                        // Runs again whenever the slot moves or resizes in the window, so the
                        // embed always holds the latest window-space rect.
                        embed.slot(embedRect(r.left, r.top, r.right, r.bottom))
                    },
            )
        }
    }
}
