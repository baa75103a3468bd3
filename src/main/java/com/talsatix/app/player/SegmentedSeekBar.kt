/*
 * Draws a seek bar split at chapter starts. Each segment is weighted by its length and filled in
 * proportion to how much of it has played. A tap inside a segment seeks linearly within that
 * segment's span. Nothing is drawn when the duration is missing or not positive. The clock row
 * below shows the position and the total.
 */
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.clockText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.NowState
import com.talsatix.shared.show.EpisodeChapter

/**
 * The seek bar of [state] cut into one segment per chapter, filled up to [positionMs]; a tap
 * seeks to that point through [onSeek]. Drawn over [themeBg] when given.
 */
@Composable
fun SegmentedSeekBar(
    state: NowState,
    positionMs: Long,
    chapters: List<EpisodeChapter>,
    themeBg: Color?,
    onSeek: (Long) -> Unit,
    @Suppress("UNUSED_PARAMETER") onDisarmSleep: () -> Unit,
) {
    val duration = state.durationMs?.takeIf { it > 0 } ?: return
    // Starts at or after the end are dropped. With no usable chapters, the whole item is one
    // segment from 0.
    val starts = chapters.map { it.startMs }.filter { it < duration }.ifEmpty { listOf(0L) }
    Column(
        Modifier.fillMaxWidth().then(if (themeBg != null) Modifier.background(themeBg) else Modifier)
            .padding(horizontal = OcDimens.screenPadding),
    ) {
        Row(Modifier.fillMaxWidth().height(12.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            starts.forEachIndexed { i, start ->
                val end = starts.getOrNull(i + 1) ?: duration
                // For the span 60 000..120 000 with the position at 90 000, the fill is 0.5.
                // Positions outside the span clamp to 0 or 1.
                val played = ((positionMs - start).toFloat() / (end - start)).coerceIn(0f, 1f)
                Box(
                    Modifier.weight((end - start).coerceAtLeast(1L).toFloat()).fillMaxHeight()
                        .background(MaterialTheme.colorScheme.outlineVariant)
                        .ocTestId("seek.segment.$i")
                        .pointerInput(start, end) {
                            // The tap x is mapped across this segment only. A tap at 25% of the
                            // span 60 000..120 000 seeks to 75 000.
                            detectTapGestures { o -> onSeek(start + (o.x / size.width * (end - start)).toLong()) }
                        },
                ) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(played).background(MaterialTheme.colorScheme.primary))
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            Text(clockText(positionMs), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Text(clockText(duration), style = MaterialTheme.typography.labelMedium)
        }
    }
}
