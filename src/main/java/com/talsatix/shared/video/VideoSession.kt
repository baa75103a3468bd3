package com.talsatix.shared.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.sync.Origins
import java.net.URLEncoder

/**
 * One video at a time: shows the video page of an id through the [host], pauses the audio player
 * while the video plays (and resumes it after, unless the user took the audio back), and opens
 * the page in the browser where the host can't show it or the page never answers.
 *
 * The page's messages are `ready`, `playing`, `paused` and `ended`. Every call, and every host
 * callback, runs on the UI thread.
 */
class VideoSession(
    private val host: VideoHost,
    private val audio: VideoAudio,
    private val openUrl: (String) -> Boolean,
    private val clock: VideoClock,
    private val lang: () -> String,
    private val log: (String) -> Unit,
) {
    var state: VideoState by mutableStateOf(VideoState.Closed)
        private set

    private var volume = 100
    private var videoPlaying = false
    // True while the audio player is paused by us, so closing resumes it.
    private var ducked = false
    private var cancelLoad: () -> Unit = {}

    /** Opens the video [id]; a live page is navigated to it. False if even the browser refused. */
    fun open(id: String): Boolean {
        val url = pageUrl(id)
        cancelLoad()
        videoPlaying = false
        if (!host.show(url, { m -> onMessage(id, m) }, { r -> onClosed(id, r) })) {
            log("video $id: no host")
            finish()
            return openUrl(url)
        }
        state = VideoState.Open(id)
        cancelLoad = clock.after(LOAD_TIMEOUT_MS) {
            log("video $id: the page did not answer")
            host.close()
            finish()
            openUrl(url)
        }
        return true
    }

    /** Closes the open video. */
    fun close() {
        if (state !is VideoState.Open) return
        host.close()
        finish()
    }

    /** The audio player's playing state: audio the user starts pauses the video. */
    fun onAudioChanged(playing: Boolean) {
        if (!playing || state !is VideoState.Open) return
        ducked = false
        if (videoPlaying && host.controls) host.control(VideoControl.Pause)
    }

    /** The app's volume (0..100), passed on to the page. */
    fun setVolume(percent: Int) {
        volume = percent
        if (state is VideoState.Open && host.controls) host.control(VideoControl.Volume(percent))
    }

    private fun onMessage(id: String, m: String) {
        if (state != VideoState.Open(id)) return
        log("video $id: page $m")
        cancelLoad()
        when (m) {
            "ready" -> if (host.controls) host.control(VideoControl.Volume(volume))
            "playing" -> {
                videoPlaying = true
                if (audio.playing) {
                    audio.pause()
                    ducked = true
                }
            }
            "paused" -> videoPlaying = false
            "ended" -> close()
        }
    }

    private fun onClosed(id: String, reason: CloseReason) {
        if (state != VideoState.Open(id)) return
        log("video $id: closed $reason")
        finish()
        // A failed host still leaves the user the video, in the browser.
        if (reason == CloseReason.HOST_FAILED) openUrl(pageUrl(id))
    }

    private fun finish() {
        cancelLoad()
        cancelLoad = {}
        state = VideoState.Closed
        videoPlaying = false
        if (ducked) {
            ducked = false
            audio.resume()
        }
    }

    private fun pageUrl(id: String): String =
        Origins.resolve(
            "https://tunewell.example/video/" + URLEncoder.encode(id, Charsets.UTF_8) +
                "?lang=" + URLEncoder.encode(lang(), Charsets.UTF_8),
        )

    private companion object {
        const val LOAD_TIMEOUT_MS = 20_000L
    }
}
