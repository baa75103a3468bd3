package com.talsatix.desktop.video

import com.talsatix.app.player.PortVideoAudio
import com.talsatix.app.player.VideoPresentation
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.video.VideoSession
import com.talsatix.ui.platform.SiteOpener

import java.awt.Window

/**
 * Assemble the desktop video pieces: one `VideoSession` over a `DesktopVideoHost`,
 * the embed relay (`embed`) and the fullscreen sync (`full`).
 *
 * The host is created after the embed and the sync that send through it, so
 * their lambdas read the `host` holder lazily at call time.
 */
fun desktopVideoSession(
    playback: PlaybackPort,
    site: SiteOpener,
    lang: () -> String,
    title: () -> String,
    log: (String) -> Unit,
    /** The app window, resolved lazily. Null window ⇒ no canvas id. */
    window: () -> Window? = { null },
): DesktopVideo {
    // `host` stays null until the host is built below. A send from `full` or `embed` before then
    // is dropped by the `?.` call.
    var host: DesktopVideoHost? = null
    val full = FullSync(
        setApp = { VideoPresentation.setFull(it) },
        exitPage = { host?.sendToCurrent(EXIT_PAGE_FULL_CMD) },
    )
    // `place`/`attach`/`hide` lines go to the helper of the current play.
    val embed = VideoEmbed(
        send = { host?.sendToCurrent(it) },
        canvas = { window()?.let { w -> canvasId(w) } },
    )
    // `embed::launchTarget` lets a launch take the canvas id and mark it as attached, so the first
    // `sync` sends no duplicate `attach`.
    val hostPort = DesktopVideoHost(
        title = title,
        openExternal = { site.openUrl(it, true) },
        log = log,
        embed = embed,
        embedTarget = embed::launchTarget,
        onFull = full::onPage,
    ).also { host = it }
    // The session times through `SwingVideoClock`, so its delayed callbacks run on Swing's event
    // thread.
    val video = VideoSession(
        host = hostPort,
        audio = PortVideoAudio(playback),
        openUrl = { site.openUrl(it, true) },
        clock = SwingVideoClock,
        lang = lang,
        log = log,
    )
    // The caller feeds `embed` (slot, cover, visibility) and `full` (app fullscreen) from the UI.
    return DesktopVideo(video, embed, full)
}
