package com.talsatix.desktop.video

import com.talsatix.shared.video.VideoSession

/**
 * The wired desktop video surface: the shared [VideoSession], the [embed] and the [FullSync].
 */
class DesktopVideo(
    val session: VideoSession,
    val embed: VideoEmbed,
    val full: FullSync,
)
