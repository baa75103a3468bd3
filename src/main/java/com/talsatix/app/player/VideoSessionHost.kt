package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.shared.video.VideoState

val LocalVideoSession = staticCompositionLocalOf<VideoSession?> { null }

/** Whether a video stage offers the full-screen toggle (expand to the whole window). */
val LocalVideoFullIsExpand = staticCompositionLocalOf { false }

/** Hands the video [session] to [content]; [fullIsExpand] is the stages' default. */
@Composable
fun VideoSessionHost(
    session: VideoSession,
    @Suppress("UNUSED_PARAMETER") resolver: VideoResolver,
    fullIsExpand: Boolean,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalVideoSession provides session,
        LocalVideoFullIsExpand provides fullIsExpand,
        content = content,
    )
}

/** The open video, or [VideoState.Closed] without a session. */
@Composable
fun videoState(): VideoState = LocalVideoSession.current?.state ?: VideoState.Closed
