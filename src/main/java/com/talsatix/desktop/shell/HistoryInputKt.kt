/*
 * Maps key combos and mouse side buttons to navigation steps, and installs a pointer modifier that
 * runs the button steps through a HistoryInput. A combo needs exactly one modifier: Cmd on macOS
 * and Alt on other platforms. Any extra modifier gives no step, as does a focused text field. The
 * modifier only reacts to presses and consumes the event only when a step was found, so ordinary
 * clicks reach children unchanged.
 */
@file:JvmName("HistoryInputKt")

package com.talsatix.desktop.shell

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import com.talsatix.desktop.shell.chrome.ChromePlatform

internal fun navKeyFor(
    key: Key,
    platform: ChromePlatform,
    alt: Boolean,
    meta: Boolean,
    ctrl: Boolean,
    shift: Boolean,
    textFocused: Boolean,
): NavStep? {
    // This check comes first, so no combo navigates while text has focus, whatever the platform.
    if (textFocused) return null
    return if (platform == ChromePlatform.MACOS) when {
        // Only a lone Cmd qualifies: Cmd+[ gives BACK, while Cmd+Shift+[ or Cmd+Alt+[ give null.
        !meta || alt || ctrl || shift -> null
        key == Key.LeftBracket -> NavStep.BACK
        key == Key.RightBracket -> NavStep.FORWARD
        else -> null
    } else when {
        // Alt+Left gives BACK, while Ctrl+Alt+Left or a bare Left give null.
        !alt || meta || ctrl || shift -> null
        key == Key.DirectionLeft -> NavStep.BACK
        key == Key.DirectionRight -> NavStep.FORWARD
        else -> null
    }
}

/**
 * A null button or any other button gives no step.
 */
internal fun navStepFor(button: PointerButton?): NavStep? = when (button) {
    PointerButton.Back -> NavStep.BACK
    PointerButton.Forward -> NavStep.FORWARD
    else -> null
}

// Initial pass sees the press before children; consuming keeps inner handlers from acting on it.
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.historyButtons(input: HistoryInput): Modifier = pointerInput(input) {
    awaitPointerEventScope {
        // The loop ends only when the pointerInput coroutine is cancelled, which also happens when
        // input changes because input is the key.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only presses trigger a step, and the matching release passes through unconsumed.
            if (event.type == PointerEventType.Press) {
                val step = navStepFor(event.button)
                if (step != null) {
                    input.run(step)
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}
