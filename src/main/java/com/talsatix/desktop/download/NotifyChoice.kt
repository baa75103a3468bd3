/*
 * Keeps a device-wide on/off switch for background alerts and a one-time prompt to turn it on.
 * Store reads and writes run on the io executor, while the Compose state changes on the main
 * executor. The on flag stays false until load has run.
 */
package com.talsatix.desktop.download

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import java.util.concurrent.Executor

/**
 * The desktop opt-in for background episode alerts, kept as a device setting.
 * Store access runs on [io]; state changes are posted to [main].
 */
class NotifyChoice(
    private val store: () -> LocalStore,
    private val io: Executor,
    private val main: Executor,
    private val available: () -> Boolean,
) {
    var on by mutableStateOf(false); private set
    var offering by mutableStateOf(false); private set

    fun load() {
        io.execute {
            // Any store failure reads as off.
            val value = runCatching { store().setting(AccountId.DEVICE, "alerts.background") == "1" }
                .getOrDefault(false)
            main.execute { on = value }
        }
    }

    fun turn(v: Boolean) {
        // The state flips at once, but a failed write is ignored, so on can differ from the store
        // until the next load.
        on = v
        io.execute {
            runCatching {
                store().putSetting(
                    AccountId.DEVICE,
                    "alerts.background",
                    if (v) "1" else "0",
                    false,
                )
            }
        }
    }

    /** The person followed something: offer alerts once, unless already on or unavailable. */
    fun followed() {
        io.execute {
            val store = runCatching<LocalStore> { store() }.getOrNull() ?: return@execute
            val offered =
                store.setting(AccountId.DEVICE, OFFERED_KEY) == "1" ||
                    store.setting(AccountId.DEVICE, "alerts.background") == "1"
            // The offered flag is stored before the prompt shows, so a declined prompt never
            // returns. A setting that is already on also counts as offered.
            if (offered || !available()) return@execute
            store.putSetting(AccountId.DEVICE, OFFERED_KEY, "1", false)
            main.execute { offering = true }
        }
    }

    fun answer(yes: Boolean) {
        // Declining only hides the prompt.
        offering = false
        if (yes) turn(true)
    }

    companion object {
        const val OFFERED_KEY = "notify.offered"
    }
}
