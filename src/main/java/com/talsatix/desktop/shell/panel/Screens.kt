package com.talsatix.desktop.shell.panel

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * The current screen geometry, computed on each call. Empty on a headless platform or
 * if the screens cannot be read.
 */
fun screensNow(): List<ScreenArea> {
    // Checked first because reading the screen devices is not possible without a display.
    if (GraphicsEnvironment.isHeadless()) return emptyList()
    // Any failure while reading devices or insets yields an empty list rather than an exception.
    return runCatching {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // The default device first, then the others in device order.
        val def = ge.defaultScreenDevice
        (listOf(def) + ge.screenDevices.filter { it != def }).map { d ->
            val gc = d.defaultConfiguration
            val b = gc.bounds
            val i = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            // Work is bounds shrunk by the insets, e.g. 0,0 1920x1080 with a 40 px bottom inset
            // gives 0,0 1920x1040.
            ScreenArea(
                bounds = Rectangle(b),
                work = Rectangle(
                    b.x + i.left, b.y + i.top,
                    b.width - i.left - i.right, b.height - i.top - i.bottom,
                ),
            )
        }
    }.getOrDefault(emptyList())
}

/**
 * The screen whose [ScreenArea.bounds] contain [p], else the first.
 */
fun screenFor(p: Point?, screens: List<ScreenArea>): ScreenArea? =
    screens.firstOrNull { p != null && it.bounds.contains(p) } ?: screens.firstOrNull()
