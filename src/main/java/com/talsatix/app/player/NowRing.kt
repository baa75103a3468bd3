package com.talsatix.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.station.Opening

/** What the ring around the now-playing art shows. */
enum class NowRingMode { IDLE, OPENING, STILL, SPECTRUM }

/** OPENING while a station opens, IDLE while paused, SPECTRUM while playing with a [spectrum] and motion; else STILL. */
fun nowRingMode(spectrum: RingSpectrum?, opening: Opening?, playing: Boolean, reduceMotion: Boolean): NowRingMode = when {
    opening != null -> NowRingMode.OPENING
    !playing -> NowRingMode.IDLE
    spectrum != null && !reduceMotion -> NowRingMode.SPECTRUM
    else -> NowRingMode.STILL
}

/** The ring in [mode]: a thin outline when idle, a quarter arc while opening, a full ring while playing. */
@Composable
fun NowRing(mode: NowRingMode, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    val color = when (mode) {
        NowRingMode.IDLE -> colors.outlineVariant
        NowRingMode.OPENING -> colors.tertiary
        NowRingMode.STILL -> colors.primary
        NowRingMode.SPECTRUM -> colors.secondary
    }
    val width = if (mode == NowRingMode.IDLE) 2.dp else if (mode == NowRingMode.SPECTRUM) 8.dp else 4.dp
    Canvas(modifier) {
        val stroke = width.toPx()
        drawArc(
            color, -90f, if (mode == NowRingMode.OPENING) 90f else 360f, false,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            style = Stroke(stroke),
        )
    }
}
