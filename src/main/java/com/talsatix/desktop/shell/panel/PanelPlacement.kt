package com.talsatix.desktop.shell.panel

import com.talsatix.desktop.platform.WindowPrefs
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import kotlin.math.max
import kotlin.math.min

const val PANEL_MARGIN_PX = 8

/** Top-left corner of a menu opened at a click, kept inside the clicked screen's work area. */
fun menuOrigin(click: Point, size: Dimension, screens: List<ScreenArea>): Point {
    // A click on no screen keeps its own position, unclamped.
    val work = screenFor(click, screens)?.work ?: return Point(click)
    // Open above the cursor, below it when there is no room above, and to its left when it would
    // run past the right edge; then clamp to the work area.
    var x = if (click.x + size.width > work.x + work.width) click.x - size.width else click.x
    var y = if (click.y - size.height < work.y) click.y else click.y - size.height
    // max() keeps the upper bound at least the lower when the menu is larger than the work area,
    // pinning it to the left or top edge instead of making coerceIn throw.
    x = x.coerceIn(work.x, max(work.x, work.x + work.width - size.width))
    y = y.coerceIn(work.y, max(work.y, work.y + work.height - size.height))
    return Point(x, y)
}

private fun nearestSide(p: Point, a: ScreenArea): Edge {
    val w = a.work
    val d = listOf(
        Edge.BOTTOM to w.y + w.height - p.y,
        Edge.TOP to p.y - w.y,
        Edge.RIGHT to w.x + w.width - p.x,
        Edge.LEFT to p.x - w.x,
    )
    // Ties go to the earliest entry: bottom, then top, right, left.
    return d.minBy { it.second }.first
}

/**
 * The edge the panel docks to. With an anchor: the side of the work area the anchor lies beyond,
 * or the nearest side when it is inside. Without one: a reserved top strip off Windows, otherwise
 * the side with the thickest reserved strip, and the bottom when nothing is reserved.
 */
fun edgeOf(anchor: Point?, area: ScreenArea, s: Session): Edge {
    val work = area.work
    val full = area.bounds
    if (anchor != null) {
        return when {
            // Right and bottom bounds are exclusive, so x == work.x + work.width already lies
            // beyond the work area.
            anchor.y >= work.y + work.height -> Edge.BOTTOM
            anchor.y < work.y -> Edge.TOP
            anchor.x < work.x -> Edge.LEFT
            anchor.x >= work.x + work.width -> Edge.RIGHT
            else -> nearestSide(anchor, area)
        }
    }
    // A gap between the screen bounds and its work area is a strip reserved by a panel or taskbar.
    val candidates = listOf(
        Edge.TOP to (work.y - full.y),
        Edge.BOTTOM to (full.y + full.height - (work.y + work.height)),
        Edge.LEFT to (work.x - full.x),
        Edge.RIGHT to (full.x + full.width - (work.x + work.width)),
    )
    // Off Windows, any reserved top strip wins regardless of its size.
    if (s != Session.WINDOWS && candidates[0].second > 0) return Edge.TOP
    val largest = candidates.maxOf { it.second }
    if (largest <= 0) return Edge.BOTTOM
    // Equal strips resolve in order: bottom, top, right, left.
    return when (largest) {
        candidates[1].second -> Edge.BOTTOM
        candidates[0].second -> Edge.TOP
        candidates[3].second -> Edge.RIGHT
        else -> Edge.LEFT
    }
}

/**
 * Where the panel goes. With an anchor on one of the screens it sits on that screen's docking edge
 * and follows the anchor along it; otherwise it is parked in a corner of the first screen next to
 * the docking edge. The panel is inset by PANEL_MARGIN_PX from the work area.
 */
fun panelBounds(anchor: Point?, screens: List<ScreenArea>, s: Session): Rectangle {
    // No screens gives a default 480x880 panel at the origin.
    if (screens.isEmpty()) return Rectangle(0, 0, 480, 880)
    val hit = anchor?.let { pt -> screens.firstOrNull { it.bounds.contains(pt) } }
    // An anchor on no screen is dropped and the panel is parked on the first screen.
    val base = if (hit == null) null else anchor
    val area = hit ?: screens.first()
    val work = area.work
    val m = PANEL_MARGIN_PX
    // Example: a work width of 400 gives min(480, 384) = 384.
    val width = min(480, max(1, work.width - 2 * m))
    val height = WindowPrefs.fixedHeight(max(1, work.height - 2 * m))
    val edge = edgeOf(base, area, s)

    val minX = work.x + m
    // max() pins the panel at the near margin when it is larger than the work area.
    val maxX = max(minX, work.x + work.width - m - width)
    val minY = work.y + m
    val maxY = max(minY, work.y + work.height - m - height)

    val (x, y) = if (base != null) {
        when (edge) {
            // Centred on the anchor along the docking edge, then clamped inside the margins.
            Edge.TOP -> (base.x - width / 2).coerceIn(minX, maxX) to minY
            Edge.BOTTOM -> (base.x - width / 2).coerceIn(minX, maxX) to maxY
            Edge.LEFT -> minX to (base.y - height / 2).coerceIn(minY, maxY)
            Edge.RIGHT -> maxX to (base.y - height / 2).coerceIn(minY, maxY)
        }
    } else {
        // Parked corners: top and bottom go right, left goes top-left, right goes top-right.
        when (edge) {
            Edge.TOP -> maxX to minY
            Edge.BOTTOM -> maxX to maxY
            Edge.LEFT -> minX to minY
            Edge.RIGHT -> maxX to minY
        }
    }
    return Rectangle(x, y, width, height)
}
