package com.talsatix.desktop.record.ui

/**
 * The timeline axis: maps minutes to x positions. If the range plus its margin fits the
 * width, the axis is one continuous window; otherwise it shows two windows around the
 * range's ends with a gap between them.
 */
internal class TimelineAxis(val parts: List<AxisPart>, val pxPerMin: Float, val gapX: Float?) {
    val windowStart: Int get() = parts.first().from

    /**
     * Minutes inside a part map linearly from its x0. Parts never share a minute, so the first
     * match is the only one.
     */
    fun x(min: Int): Float {
        for (p in parts) if (min in p.from..p.to) return p.x0 + (min - p.from) * pxPerMin
        val first = parts.first()
        val last = parts.last()
        // Minutes before the axis pin to its start and minutes after it pin to its end. Minutes
        // between the two windows go to the middle of the gap.
        return when {
            min < first.from -> first.x0
            min > last.to -> last.x0 + (last.to - last.from) * pxPerMin
            else -> gapX ?: first.x0
        }
    }

    companion object {
        const val PAD_MIN = 15
        const val AROUND_MIN = 30

        /** [edgePx] = breathing room outside the edge handles; [gapPx] = the ellipsis slot. */
        fun of(
            range: Range,
            windowStart: Int,
            widthPx: Float,
            edgePx: Float,
            gapPx: Float,
            pxPerMin: Float,
        ): TimelineAxis {
            val span = ((widthPx - 2 * edgePx) / pxPerMin).toInt().coerceAtLeast(1)
            // A width that covers all 1800 minutes shows the whole axis from 0 and ignores
            // windowStart.
            if (span >= 1800) return AxisPart(0, 1800, edgePx).let { TimelineAxis(listOf(it), pxPerMin, null) }
            // Example: width 600, edge 20 and 2 px/min give a span of 280. A 240-minute range
            // needs 270, so it fits one window.
            if (range.length + AROUND_MIN <= span) return ofWhole(range, span, edgePx, pxPerMin, windowStart)
            // Compress: two windows with a gap between them.
            val avail = ((widthPx - 2 * edgePx - gapPx) / pxPerMin).toInt()
            val left = avail / 2
            val right = avail - left
            // Each window reaches AROUND_MIN past its end of the range. With the same numbers, gap
            // 40 and range 100..700, the windows are 70..200 and 600..730, with gapX at 300.
            val lP = (range.start - AROUND_MIN).coerceIn(0, 1800 - avail)
            val rP = (range.end + AROUND_MIN).coerceAtMost(1800)
            val rPStart = rP - right
            // Windows that would touch or overlap fall back to one window.
            if (rPStart <= lP + left) return ofWhole(range, span, edgePx, pxPerMin, range.start - PAD_MIN)
            val gapStart = edgePx + left * pxPerMin
            val parts = listOf(
                AxisPart(lP, lP + left, edgePx),
                AxisPart(rPStart, rP, gapStart + gapPx),
            )
            return TimelineAxis(parts, pxPerMin, gapStart + gapPx / 2)
        }

        private fun ofWhole(range: Range, span: Int, edgePx: Float, pxPerMin: Float, ws: Int): TimelineAxis {
            // Keep PAD_MIN visible on both sides of the range, then keep the window inside
            // 0..1800; the second clamp wins.
            val w = ws.coerceIn(range.end + PAD_MIN - span, range.start - PAD_MIN).coerceIn(0, 1800 - span)
            return TimelineAxis(listOf(AxisPart(w, w + span, edgePx)), pxPerMin, null)
        }
    }
}
