@file:JvmName("DesktopVolumeKt")

package com.talsatix.desktop.audio

import kotlin.math.round

/**
 * Perceptual (cubic) slider->gain mapping: gain = v³. The returned value is a linear gain.
 */
fun volumeGain(level: Float): Float {
    val v = level.coerceIn(0f, 1f)
    return v * v * v
}

/**
 * Volume percent for the video path: 0 when muted or silent, otherwise the cubic gain
 * rounded into 1..100.
 */
fun videoVolumePercent(level: Float, muted: Boolean): Int {
    val g = if (muted) 0f else volumeGain(level)
    if (g <= 0f) return 0
    // Example: level 0.1 gives gain 0.001, which rounds to 0 and is lifted to 1. Level 0.6 gives
    // 22.
    return round(g * 100f).toInt().coerceIn(1, 100)
}
