package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.shared.video.VideoState

val LocalVideoSession = staticCompositionLocalOf<VideoSession?> { null }

/** Finds the video of the item playing (see [itemVideo]). */
val LocalVideoResolver = staticCompositionLocalOf<VideoResolver?> { null }

/** Whether a video stage offers the full-screen toggle (expand to the whole window). */
val LocalVideoFullIsExpand = staticCompositionLocalOf { false }

/** Hands the video [session] and the [resolver] to [content]; [fullIsExpand] is the stages' default. */
@Composable
fun VideoSessionHost(
    session: VideoSession,
    resolver: VideoResolver,
    fullIsExpand: Boolean,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalVideoSession provides session,
        LocalVideoResolver provides resolver,
        LocalVideoFullIsExpand provides fullIsExpand,
        content = content,
    )
}

/** The open video, or [VideoState.Closed] without a session. */
@Composable
fun videoState(): VideoState = LocalVideoSession.current?.state ?: VideoState.Closed

/** The video of the item [itemId] (of a station, of the song [title] it plays); null while unknown or when it has none. */
@Composable
fun itemVideo(itemId: String?, title: String?): String? {
    val resolver = LocalVideoResolver.current
    var found by remember(resolver, itemId, title) { mutableStateOf<String?>(null) }
    DisposableEffect(resolver, itemId, title) {
        var wanted = true
        if (resolver != null && itemId != null) resolver.find(itemId, title) { if (wanted) found = it }
        onDispose { wanted = false }
    }
    return found
}
