package com.talsatix.desktop.video

import com.talsatix.shared.video.VideoControl

import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Helper exit code when embedding is unavailable. */
const val EXIT_NO_EMBED = 5

/**
 * The embed command lines sent to the helper:
 * ```
 * {"cmd":"attach","id":<canvasWindowID>}
 * {"cmd":"place","x":..,"y":..,"w":..,"h":..}
 * {"cmd":"hide"}
 * ```
 */

/** The rounded rectangle between the given edges; null when narrower or lower than 1 px. */
fun embedRect(l: Float, t: Float, r: Float, b: Float): EmbedRect? {
    // Each edge is rounded, not the size. For example, l=10.4 and r=20.6 give x=10 and w=21-10=11,
    // so touching rectangles stay touching.
    val x = l.roundToInt()
    val y = t.roundToInt()
    val w = r.roundToInt() - x
    val h = b.roundToInt() - y
    // A zero or negative size gives null, which makes `VideoEmbed` send `hide`.
    return if (w >= 1 && h >= 1) EmbedRect(x, y, w, h) else null
}

/** `{"cmd":"place","x":..,"y":..,"w":..,"h":..}`. */
fun placeCmd(r: EmbedRect): String =
    """{"cmd":"place","x":${r.x},"y":${r.y},"w":${r.w},"h":${r.h}}"""

/** `{"cmd":"attach","id":<wid>}` — `id` is the app window's X11 canvas id ([canvasId]). */
fun attachCmd(id: Long): String = """{"cmd":"attach","id":$id}"""

/**
 * Sent once when the video must not show, after a `place`.
 */
const val HIDE_CMD: String = """{"cmd":"hide"}"""

/** Asks the helper to leave page fullscreen. */
const val EXIT_PAGE_FULL_CMD: String = """{"cmd":"exitfull"}"""

/** The command line for a playback control; volume is clamped to 0..100. */
fun controlLine(c: VideoControl): String = when (c) {
    // The `when` must stay exhaustive, so a new `VideoControl` subtype needs a line here. Volume
    // is clamped: 150 sends 100, and -3 sends 0.
    VideoControl.Play -> """{"cmd":"play"}"""
    VideoControl.Pause -> """{"cmd":"pause"}"""
    is VideoControl.Volume -> """{"cmd":"volume","v":${c.percent.coerceIn(0, 100)}}"""
}

/** `EMBED` when the hello's `mode` is the string `"embed"`, else `WINDOW`. */
fun helloMode(o: JsonObject): EmbedMode =
    if ((o["mode"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull == "embed") EmbedMode.EMBED
    else EmbedMode.WINDOW

/** The `on` field as a non-string boolean; null for anything else. */
fun fullOn(o: JsonObject): Boolean? = (o["on"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
