package com.talsatix.desktop.record.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Horizontal dp per minute. */
private const val DP_PER_MIN = 1.2f

private val HANDLE_W = 24.dp
/**
 * The bar spans 22 to 62 dp inside the 74 dp track. Handles are placed at y = 12 with a height of
 * 60, so they overhang the bar by 10 dp at the top and bottom.
 */
private val TRACK_H = 74.dp
private val TRACK_Y = 22.dp
private val TRACK_BAR_H = 40.dp
private val GAP_W = 28.dp

/** Horizontal room reserved for an hour label. */
private val HOUR_LABEL_W = 60.dp

/** Keyboard nudge on a focused trim handle: 5 min, shift = 60 min. */
private const val KEY_STEP_MIN = 5

private const val KEY_BIG_STEP_MIN = 60

/**
 * The export-range timeline: two draggable trim handles and a draggable range body
 * over the recorded blocks. Colours come from the MaterialTheme colour scheme.
 */
@Composable
fun RecordTimeline(
    range: Range,
    blocks: List<GuideBlock>,
    startLabel: String,
    endLabel: String,
    startText: String,
    endText: String,
    hourText: (Int) -> String,
    onRange: (Range) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    // pxPerMin is 1.2 dp in pixels, so it scales with density. At density 2 it is 2.4 px per
    // minute.
    val pxPerMin = with(density) { DP_PER_MIN.dp.toPx() }
    // A pointerInput(Unit) lambda closure fixes the composition it was registered in, so it
    // cannot see the range the handles later report. Route the latest value through Compose
    // State instead, and the gesture reads this frame's range.
    val currentState = androidx.compose.runtime.rememberUpdatedState(range)
    // The handles snap to block edges, so the edges they may stop on come from the live
    // block list — a snap target that did not follow the blocks would snap to a stale one.
    val edges = remember(blocks) { blocks.flatMap { listOf(it.startMin, it.endMin) } }
    // The left edge of the window slice, starting 30 minutes before the range start.
    val windowStart = remember { mutableIntStateOf(range.start - 30) }
    // Whether the latest range change came from a handle. A handle change keeps the window
    // where applyMove() left it; any other change puts it back 30 minutes before the new start.
    val byHandle = remember { mutableStateOf(false) }
    // Keyed on both ends, so a change to either one runs this once. Clearing the flag afterwards
    // means only the change right after a applyMove() call keeps the window.
    androidx.compose.runtime.LaunchedEffect(range.start, range.end) {
        if (!byHandle.value) windowStart.intValue = range.start - 30
        byHandle.value = false
    }
    // The width the axis was last laid out at; zero until the first layout.
    val measured = remember { FloatArray(1) }
    val handlePx = with(density) { HANDLE_W.toPx() }
    val gapPx = with(density) { GAP_W.toPx() }
    // The whole timeline overlay is laid out left→right regardless of the app's RTL
    // mode, so minute m sits at the same offset in every locale; a directional
    // padding/alignment would otherwise flip under RTL and misalign blocks against the ruler.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(TRACK_H).ocTestId("record-timeline")) {
        // Pixels to dp at the current density.
        fun dp(px: Float) = with(density) { px.toDp() }

        // The layout width, kept for applyMove(), which runs outside composition.
        val widthPx = constraints.maxWidth.toFloat()
        // Written during composition without state, so storing the width triggers no
        // recomposition. applyMove() reads it later from gesture and key callbacks.
        measured[0] = widthPx
        val axis = TimelineAxis.of(range, windowStart.intValue, widthPx, handlePx, gapPx, pxPerMin)
        // The parts of the axis the window slice carries.
        for (p in axis.parts) {
            Box(
                Modifier
                    .offset(x = dp(p.x0), y = TRACK_Y)
                    .width(dp((p.to - p.from) * pxPerMin))
                    .height(TRACK_BAR_H)
                    .background(
                        colors.surfaceVariant.copy(alpha = 0.6f), RoundedCornerShape(OcDimens.smallGap),
                    ),
            )
        }

        // The elision stamp over the gap the axis leaves out, with three dots on the track.
        axis.gapX?.let { gx ->
            val labelLarge = MaterialTheme.typography.labelLarge
            Text(
                "⋯",
                modifier = Modifier.offset(x = dp(gx) - 6.dp)
                    .ocTestId("record-timeline-break"),
                color = colors.onSurfaceVariant,
                maxLines = 1,
                style = labelLarge,
            )
            // three stitched dots, to say the elided time is not dead air.
            for (i in -1..1) {
                // With i = -1, 0 and 1, the 4 dp dots are centred at gx-7, gx and gx+7 dp, and
                // they sit vertically on the bar's centre line at 42 dp.
                Box(
                    Modifier
                        .offset(
                            x = dp(gx) + (7 * i).dp - 2.dp,
                            y = TRACK_Y + TRACK_BAR_H / 2 - 2.dp,
                        )
                        .size(4.dp).background(colors.primary, CircleShape),
                )
            }
        }

        // Labels only whole hours; a label that would overlap the previous one or run
        // past the end of its part is dropped rather than squeezed in.
        var lastEnd = Float.NEGATIVE_INFINITY
        val labelPx = with(density) { HOUR_LABEL_W.toPx() }
        for (part in axis.parts) {
            // Labels in the last part may run to the right edge of the layout. Labels in other
            // parts must end where the part's pixels end.
            val partEnd = if (part == axis.parts.last()) widthPx else part.x0 + (part.to - part.from) * pxPerMin
            // Rounds the part start up and the end down to whole hours. For from=61 and to=179,
            // the first hour is 2 and the last hour is 2, so one label appears at 120 min.
            val firstHour = (part.from + 59) / 60
            val lastHour = part.to / 60
            for (h in firstHour..lastHour) {
                val x = axis.x(h * 60)
                // lastEnd carries over between parts, so a label just after a gap cannot overlap
                // one just before it.
                if (x < lastEnd || x + labelPx > partEnd) continue
                lastEnd = x + labelPx
                // The 3 dp inset keeps the label text off the hour's exact x position.
                // HOUR_LABEL_W still reserves the room the label takes.
                androidx.compose.material3.Text(
                    hourText(h * 60), modifier = Modifier.offset(x = dp(x) + 3.dp),
                    color = colors.onSurfaceVariant, maxLines = 1,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
            }
        }

        // The recorded blocks, each cut to the axis parts it overlaps and carrying its name.
        for (b in blocks) {
            for (p in axis.parts) {
                val from = maxOf(b.startMin, p.from); val to = minOf(b.endMin, p.to)
                // Parts the block misses give to ≤ from, and slices shorter than a minute are
                // dropped.
                if (to - from < 1) continue
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .offset(x = dp(axis.x(from)), y = TRACK_Y)
                        .width(dp((to - from) * pxPerMin) - 2.dp)
                        .height(TRACK_BAR_H)
                        .background(colors.surfaceVariant, RoundedCornerShape(OcDimens.smallGap))
                        .border(1.dp, colors.outlineVariant, RoundedCornerShape(OcDimens.smallGap))
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    androidx.compose.material3.Text(
                        text = b.name,
                        color = colors.onSurfaceVariant,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // Export range: a primary-tinted body that slides the whole range when dragged.
        // It sits UNDER the handles, so a drag that starts on a handle moves that edge alone.
        // The drag offset is rounded to whole minutes.
        val startX = axis.x(range.start); val endX = axis.x(range.end)
        // Both survive recomposition during a drag. The offset is built up from the range at drag
        // start and rounded once, so rounding errors do not pile up. With pxPerMin 1.2, a total
        // drag of 30 px gives 25 minutes on both ends.
        val shift = androidx.compose.runtime.remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
        val origin = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(range) }
        // The width is coerced to at least 1 px, so a range with start equal to end still has a
        // body.
        val rangeModifier = Modifier
            .offset(x = dp(startX), y = TRACK_Y)
            .width(dp((endX - startX).coerceAtLeast(1f)))
            .height(TRACK_BAR_H)
            .background(
                color = colors.primary.copy(alpha = 0.28f),
                shape = RoundedCornerShape(OcDimens.smallGap),
            )
            .ocTestId("record-timeline-range")
        // Read this frame's range and its measured width, never the ones captured when the
        // gesture was first composed.
        Box(
            rangeModifier.pointerInput(
                Unit,
                TimelineDragHandler(shift, currentState, origin, pxPerMin, measured, handlePx, gapPx, onRange, byHandle, windowStart),
            ),
        )

        // Handles last so they draw — and take the drag — over the body. Each snaps
        // against the block edges.
        Handle(
            label = startLabel, text = startText, tag = "record-handle-start",
            x = dp(startX) - HANDLE_W, pxPerMin = pxPerMin,
            value = { currentState.value.start }, edges = edges,
            onMove = { applyMove(measured, handlePx, gapPx, pxPerMin, onRange, currentState, byHandle, windowStart, currentState.value.moveStart(it)) },
        )
        // The start handle ends at startX and this one begins at endX, so both handles sit outside
        // the range body.
        Handle(
            label = endLabel, text = endText, tag = "record-handle-end",
            x = dp(endX), pxPerMin = pxPerMin,
            value = { currentState.value.end }, edges = edges,
            onMove = { applyMove(measured, handlePx, gapPx, pxPerMin, onRange, currentState, byHandle, windowStart, currentState.value.moveEnd(it)) },
        )
    }
    }
}

/**
 * Applies a range produced by a drag or a key press. Marks the change as handle-made and,
 * once the width is known, moves the window start when the new range leaves no gap on the axis.
 */
internal fun applyMove(
    measured: FloatArray,
    handlePx: Float,
    gapPx: Float,
    pxPerMin: Float,
    onRange: (Range) -> Unit,
    current: androidx.compose.runtime.State<Range>,
    byHandle: androidx.compose.runtime.MutableState<Boolean>,
    windowStart: androidx.compose.runtime.MutableIntState,
    next: Range,
) {
    // Returning before byHandle is set matters: an unchanged range would not restart the effect
    // that clears the flag, so the flag would stay set and the next outside change would wrongly
    // keep the window.
    if (next == current.value) return
    // Set before onRange so the effect that the new range starts sees a handle change and leaves
    // the window where this function put it.
    byHandle.value = true
    // Zero until the first layout. Before then no axis can be built, so only onRange runs.
    if (measured[0] > 0f) {
        val a = TimelineAxis.of(next, windowStart.intValue, measured[0], handlePx, gapPx, pxPerMin)
        // The window start is taken from the axis only when the new range leaves no gap on it.
        // Otherwise the current window start stays.
        if (a.gapX == null) windowStart.intValue = a.windowStart
    }
    onRange(next)
}

/** One draggable trim handle. The gesture accumulates horizontal drag deltas, in minutes,
 *  from the value at drag start and snaps the result against the block edges. */
@Composable
private fun Handle(
    label: String,
    text: String,
    tag: String,
    x: androidx.compose.ui.unit.Dp,
    pxPerMin: Float,
    value: () -> Int,
    edges: List<Int>,
    onMove: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Focus is observed so it can be drawn: a keyboard trim must show which
    // handle is live, not just receive the key.
    val interaction = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Holds fractional minutes from the drag-start value. Rounding happens only when the value is
    // passed on, so slow drags still add up.
    val acc = androidx.compose.runtime.remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // Read this frame's handler from inside the gesture rather than capturing it when the drag
    // starts: the gesture is keyed only by the snap edges, so it outlives the onMove it was made with.
    val currentOnMove by androidx.compose.runtime.rememberUpdatedState(onMove)
    val base = Modifier
            .offset(x = x, y = 12.dp)
            .width(HANDLE_W).height(60.dp)
            .ocTestId(tag)
            .semantics {
                // Read aloud as which boundary it is, plus the time it marks.
                contentDescription = label
                stateDescription = text
            }
            .pointerInput(edges) {
                // pointerInput is keyed on edges, so a new block list restarts the gesture and
                // cancels any drag in progress.
                detectHorizontalDragGestures(
                    onDragStart = { acc.floatValue = value().toFloat() },
                    onHorizontalDrag = { change, dx ->
                        change.consume()
                        // The track is left→right at every locale, so drag delta→minute is a
                        // flat ratio with no RTL flip.
                        acc.floatValue += dx / pxPerMin
                        // Snap against the block edges.
                        currentOnMove(snapMinutes(acc.floatValue.roundToInt(), edges))
                    },
                )
            }
            // Arrow keys nudge the focused handle 5 min, shift 60 min.
            .focusable(interactionSource = interaction)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // value() is read when the key is pressed, so repeated presses step from the
                // latest range.
                val step = if (e.isShiftPressed) KEY_BIG_STEP_MIN else KEY_STEP_MIN
                when (e.key) {
                    // Key nudges pass the raw minute to onMove without snapping to block edges,
                    // unlike drags.
                    Key.DirectionLeft -> { currentOnMove(value() - step); true }
                    Key.DirectionRight -> { currentOnMove(value() + step); true }
                    else -> false
                }
            }
            .background(
                if (focused) colors.primary else colors.primary.copy(alpha = 0.85f),
                RoundedCornerShape(OcDimens.smallGap),
            )
    // When the handle has keyboard focus, draw
    // a contrast ring around it so the trim target is unmistakable.
    val withFocusRing = if (focused) {
        // The ring is added after the background, so it draws on top of the handle fill.
        base.border(
            width = 2.dp, color = colors.onSurface,
            shape = RoundedCornerShape(OcDimens.smallGap),
        )
    } else {
        base
    }
    Box(withFocusRing, contentAlignment = Alignment.Center) {
        Box(Modifier.width(3.dp).height(24.dp).background(colors.onPrimary, RoundedCornerShape(2.dp)))
    }
}
