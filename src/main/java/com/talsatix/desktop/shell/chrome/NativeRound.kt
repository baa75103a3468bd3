/*
 * Reports, as Compose state, whether Windows rounded the window's native corners. A coroutine
 * keyed to the window makes up to 20 rounding attempts, 100 ms apart, stopping on success or once
 * the window is displayable.
 */
package com.talsatix.desktop.shell.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talsatix.desktop.shell.chrome.win.roundWindowsCorners
import kotlinx.coroutines.delay
import java.awt.Window

/** Whether the OS has rounded [window]'s own corners (Windows only); false otherwise. */
@Composable
fun rememberNativeRound(window: Window, platform: ChromePlatform): State<Boolean> {
    val round = remember(window) { mutableStateOf(false) }
    LaunchedEffect(window) {
        if (platform == ChromePlatform.WINDOWS) {
            repeat(20) {
                if (roundWindowsCorners(window) { System.err.println(it) }) {
                    round.value = true
                    return@LaunchedEffect
                }
                // A failure after the window became displayable is final; before that, the attempt
                // is retried.
                if (window.isDisplayable) return@LaunchedEffect // peer ready, permanent no
                delay(100)
            }
        }
    }
    // Stays false on other platforms or when every attempt fails.
    return round
}
