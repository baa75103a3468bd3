package com.talsatix.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.station.Opening
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** What the ring around the now-playing art shows. */
enum class NowRingMode { IDLE, OPENING, STILL, SPECTRUM }

/** The ticks a [RingSpectrum] fills around the ring: 42 bands, mirrored. */
const val RING_TICKS = 84

/** OPENING while a station opens, IDLE while paused, SPECTRUM while playing with a [spectrum] and motion; else STILL. */
fun nowRingMode(spectrum: RingSpectrum?, opening: Opening?, playing: Boolean, reduceMotion: Boolean): NowRingMode = when {
    opening != null -> NowRingMode.OPENING
    !playing -> NowRingMode.IDLE
    spectrum != null && !reduceMotion -> NowRingMode.SPECTRUM
    else -> NowRingMode.STILL
}

/**
 * The ring in [mode]: a thin outline when idle, a quarter arc while opening, a full ring while
 * playing. In SPECTRUM with a [spectrum], the spectrum runs while the ring shows and its bars
 * stand out from the ring.
 */
@Composable
fun NowRing(mode: NowRingMode, modifier: Modifier = Modifier, spectrum: RingSpectrum? = null) {
    val colors = MaterialTheme.colorScheme
    val color = when (mode) {
        NowRingMode.IDLE -> colors.outlineVariant
        NowRingMode.OPENING -> colors.tertiary
        NowRingMode.STILL -> colors.primary
        NowRingMode.SPECTRUM -> colors.secondary
    }
    val width = if (mode == NowRingMode.IDLE) 2.dp else if (mode == NowRingMode.SPECTRUM) 8.dp else 4.dp
    var bars by remember { mutableStateOf(FloatArray(RING_TICKS)) }
    val live = spectrum?.takeIf { mode == NowRingMode.SPECTRUM }
    if (live != null) {
        DisposableEffect(live) {
            live.start()
            onDispose { live.stop() }
        }
        LaunchedEffect(live) {
            while (true) { bars = FloatArray(RING_TICKS).also { live.read(it, System.nanoTime() / 1_000_000) }; delay(33) }
        }
    }
    Canvas(modifier) {
        val stroke = width.toPx()
        // The bars take the outer tenth of the canvas on each side; the ring sits inside them.
        val reach = size.minDimension / 10
        drawArc(
            color, -90f, if (mode == NowRingMode.OPENING) 90f else 360f, false,
            topLeft = Offset(reach + stroke / 2, reach + stroke / 2),
            size = Size(size.width - 2 * reach - stroke, size.height - 2 * reach - stroke),
            style = Stroke(stroke),
        )
        if (live == null) return@Canvas
        val r = size.minDimension / 2 - reach
        bars.forEachIndexed { i, level ->
            val a = 2 * PI * i / RING_TICKS - PI / 2
            val dir = Offset(cos(a).toFloat(), sin(a).toFloat())
            drawLine(colors.primary, center + dir * r, center + dir * (r + reach * level.coerceIn(0f, 1f)), stroke / 3)
        }
    }
}
