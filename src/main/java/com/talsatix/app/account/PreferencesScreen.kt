/*
 * Shows the account's preferences as rows sorted by key, each labelled from LABELS or by its own
 * key. Values that are exactly "on" or "off" get a switch, and other values show as text. The
 * screen starts a load for its controller and redraws from controller.ui. Toggling a switch row
 * calls set with the opposite value. A failure shows a note and a Retry button that loads again.
 */
package com.talsatix.app.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.detail.PageNote
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The labels of the preferences the app names; others show their key. */
private val LABELS = mapOf("explicit" to OcStr.prefs_explicit, "newsletter" to OcStr.prefs_newsletter)

/**
 * Preferences: the signed-in account's preferences from [controller] (an on/off one as a switch),
 * then the platform's [extra] rows.
 */
@Composable
fun PreferencesScreen(controller: PreferencesController, reachability: Reachability, modifier: Modifier, extra: (@Composable () -> Unit)? = null) {
    // Keyed on the controller, so a load starts on first composition and starts again only when a
    // different controller is passed.
    LaunchedEffect(controller) { controller.load() }
    val ui = controller.ui
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).ocTestId("preferences")) {
        // The signed-out note shows only when no load is in progress. The loading note shows only
        // while there are no values yet, so a reload over kept values shows those values instead.
        when {
            ui.account == null && !ui.loading -> PageNote(ocString(OcStr.prefs_signed_out))
            ui.loading && ui.values.isEmpty() -> PageNote(ocString(OcStr.home_loading))
        }
        if (ui.failed) {
            PageNote(ocString(OcStr.page_failed))
            OutlinedButton(controller::load, Modifier.padding(horizontal = OcDimens.screenPadding)) { Text(ocString(OcStr.home_retry)) }
        }
        // Sorting by key keeps the row order fixed between loads; for example, explicit comes
        // before newsletter.
        ui.values.toSortedMap().forEach { (key, value) ->
            val label = LABELS[key]?.let { ocString(it) } ?: key
            // Only the exact strings on and off count: "On" or "true" shows as plain text.
            val switch = value == "on" || value == "off"
            Row(
                Modifier.fillMaxWidth().ocTestId("preferences.$key")
                    .then(if (switch) Modifier.ocToggleable(label, value == "on") { controller.set(key, if (value == "on") "off" else "on") } else Modifier)
                    .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f))
                // The Switch has no handler of its own (null) because the whole row carries the
                // toggle, so tapping the row or the switch does the same thing.
                if (switch) Switch(value == "on", null) else Text(value)
            }
        }
        extra?.invoke()
    }
}
