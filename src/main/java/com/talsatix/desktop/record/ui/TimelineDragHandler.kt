/*
 * Turns a horizontal drag on the range strip into a sequence of candidate ranges passed to
 * applyMove, together with the layout measurements and the state it also receives. The shift state
 * holds the drag distance in minutes and the origin state holds the range as it was at drag start.
 * Each event rebuilds the candidate from origin, not from the latest range, so rounding to 5
 * minutes never piles up.
 */
package com.talsatix.desktop.record.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The range strip's drag: from any point of the strip it moves the whole segment,
 * shifted from the range it had when the drag started and snapped to 5-minute steps.
 */
internal class TimelineDragHandler(
    private val shift: MutableFloatState,
    private val current: State<Range>,
    private val origin: MutableState<Range>,
    private val pxPerMin: Float,
    private val measured: FloatArray,
    private val handlePx: Float,
    private val gapPx: Float,
    private val onRange: (Range) -> Unit,
    private val byHandle: MutableState<Boolean>,
    private val windowStart: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Example: at 2 px per minute, a 15 px drag makes a shift of 7.5 minutes; 7.5 / 5 = 1.5
        // rounds to 2, so origin moves 10 minutes.
        detectHorizontalDragGestures(
            onDragStart = {
                shift.floatValue = 0f
                origin.value = current.value
            },
            onHorizontalDrag = { change, dx ->
                change.consume()
                shift.floatValue += dx / pxPerMin
                applyMove(
                    measured,
                    handlePx,
                    gapPx,
                    pxPerMin,
                    onRange,
                    current,
                    byHandle,
                    windowStart,
                    origin.value.shiftBy(Math.round(shift.floatValue / 5.0).toInt() * 5),
                )
            },
        )
    }
}
