/*
 * When enabled, seeds a screen stack with Root, registers a back handler that pops it while more
 * than one entry remains, then pushes A and B and sends four synthetic Escape presses to the
 * window, printing the top screen before and after each one. If every press pops one entry, the
 * printed tops run B, A, Root, Root, Root, since the handler is disabled once only Root is left.
 */
package com.talsatix.desktop.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.awt.ComposeWindow

import com.talsatix.desktop.DesktopOcBack

import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent

import javax.swing.SwingUtilities

import kotlinx.coroutines.delay

@Composable
internal fun DevEscSelftest(enabled: Boolean, window: ComposeWindow, back: DesktopOcBack) {
    // Returning before remember keeps the stack, handler and effect out of composition entirely
    // when disabled.
    if (!enabled) return
    val screens = remember { mutableStateListOf("Root") }
    back.Handler(enabled = screens.size > 1) { screens.removeAt(screens.lastIndex) }
    LaunchedEffect(Unit) {
        // Suspends until the first frame, so the timed sequence starts only once the window is
        // drawing.
        withFrameNanos { }
        delay(2_000)
        screens += "A"
        screens += "B"
        delay(300)
        println("OcDesktop esc step=0 screen=${screens.last()}")
        repeat(4) {
            // AWT events are dispatched on the event dispatch thread, not from the coroutine.
            SwingUtilities.invokeLater { sendEscape(window) }
            delay(300)
            println("OcDesktop esc step=${it + 1} screen=${screens.last()}")
        }
    }
}

private fun sendEscape(window: ComposeWindow) {
    // Falls back to the window itself when no component in its tree has key listeners.
    val target = keyTarget(window) ?: window
    val now = System.currentTimeMillis()
    // Press and release share one timestamp and carry no modifiers, and CHAR_UNDEFINED marks
    // Escape as a non-character key.
    target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))
    target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))
}

// First component in the tree that has key listeners, depth-first.
private fun keyTarget(c: Component): Component? = when {
    c.keyListeners.isNotEmpty() -> c
    c is Container -> c.components.firstNotNullOfOrNull(::keyTarget)
    else -> null
}
