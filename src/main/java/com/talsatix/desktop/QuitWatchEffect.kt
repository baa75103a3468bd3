/*
 * Checks the quit flag once and exits the application when it is set.
 */
package com.talsatix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope

// Exits the application once quitNow is set.
internal suspend fun CoroutineScope.quitWatchEffect(
    quitNow: MutableState<Boolean>,
    applicationScope: ApplicationScope,
) {
    // A false flag returns at once, without waiting for a later change.
    if (quitNow.value) {
        applicationScope.exitApplication()
    }
}
