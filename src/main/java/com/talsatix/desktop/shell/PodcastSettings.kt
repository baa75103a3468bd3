package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.catalog.StationCatalogRow
import com.talsatix.app.library.PersonalFeedsController
import com.talsatix.app.library.outcomeText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.desktop.download.AutoSwitches
import com.talsatix.desktop.download.FeedRefreshStatus
import com.talsatix.desktop.download.NotifyChoice
import com.talsatix.desktop.library.OpmlExport
import com.talsatix.desktop.library.OpmlResult
import com.talsatix.desktop.library.rememberDesktopOpmlPicker
import com.talsatix.desktop.transcribe.ModelUi
import com.talsatix.desktop.transcribe.TranscribeControls
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/*
 * Podcast preferences:
 *
 *   • "Notify about new episodes" -- the desktop notification choice, changeable here any time.
 *   • "Download new episodes" -- the app-wide auto-download master switch.
 *   • "Transcription" -- the switch plus the on-device model download panel.
 *   • OPML export / import. The import row opens the file picker and hands the bytes to the
 *     [com.talsatix.app.library.PersonalFeedsController].
 *   • Per-subscription auto-download switches are on the show page ([AutoShowSwitchRow]).
 */

/** A labelled switch row: a title, an optional hint, and a switch. The whole row is toggleable, so
 *  tapping anywhere on it toggles this switch. */
@Composable
private fun SwitchRow(title: String, hint: String?, on: Boolean, tag: String, onToggle: () -> Unit) {
    // `ocToggleable` comes before `padding`, so the padded area is part of the tap target.
    // `heightIn` keeps the row at least `nowMenuRow` tall even with no hint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocToggleable(title, on, onToggle)
            .ocTestId(tag)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all width left over, so the switch always sits at the row's end. A
        // long title wraps instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
            if (hint != null) {
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // The switch is the row's visual cue; the whole-row toggleable above owns the click.
        Switch(checked = on, onCheckedChange = null)
    }
}

/**
 * The podcast settings rows without their own section header: notify, auto-download, transcription and its
 * model panel, OPML export and import, this machine's local-download engine status and the station catalog.
 * The per-show auto-download switch lives on the show page ([AutoShowSwitchRow]), not here.
 */
@Composable
fun PodcastSwitchRows(
    notify: NotifyChoice,
    auto: AutoSwitches,
    opml: OpmlExport,
    transcribe: TranscribeControls? = null,
    feedStatus: FeedRefreshStatus? = null,
    catalog: StationCatalogController? = null,
    personal: PersonalFeedsController? = null,
) {
    // Rows render top to bottom in this order: notify, auto-download, transcription, export,
    // import, engine status, catalog.
    Column(modifier = Modifier.fillMaxWidth()) {
        // This closure reads `notify.on` when tapped, not when built, so keying it on `notify`
        // alone still flips the current value.
        SwitchRow(
            title = ocString(OcStr.desktop_notify_switch_title),
            hint = ocString(OcStr.desktop_notify_switch_hint),
            on = notify.on,
            tag = "desktop.notify.switch",
            onToggle = remember(notify) { { notify.turn(!notify.on) } },
        )
        // Same pattern as the notify row: `auto.on` is read at tap time.
        SwitchRow(
            title = ocString(OcStr.auto_downloads_switch),
            hint = ocString(OcStr.desktop_auto_hint),
            on = auto.on,
            tag = "desktop.auto.switch",
            onToggle = remember(auto) { { auto.turn(!auto.on) } },
        )
        // Transcription: the switch + its on-device model download panel. Only shown when the host wired a
        // TranscribeControls.
        if (transcribe != null) TranscribeRows(transcribe)
        // Export is always offered, unlike the rows below, which each depend on an optional
        // controller.
        OpmlRow(opml = opml)
        // Manual OPML import. Only offered when the host wired a [PersonalFeedsController]: picking a file
        // hands its bytes to the personal-feed logic.
        if (personal != null) OpmlImportRow(personal = personal)
        // The engine status row appears only when a refresh status is passed in.
        if (feedStatus != null) LocalEngineRow(status = feedStatus)
        // Station discovery. Only shown when the host wired a catalog controller.
        if (catalog != null) StationCatalogRow(
            catalog = catalog,
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
        )
    }
}

/**
 * This machine's local-download engine status: how many feeds it follows, when it last refreshed, and
 * whether it has paused on battery.
 */
@Composable
private fun LocalEngineRow(status: FeedRefreshStatus) {
    // A null refresh time falls back to the "never" text. Otherwise the instant is formatted in
    // the system default zone with the short localized style.
    val lastText = status.lastRefreshMs?.let { ms ->
        val time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        ocString(OcStr.desktop_local_last, time)
    } ?: ocString(OcStr.desktop_local_never)
    // `listOfNotNull` drops the paused entry when not on battery. The subtitle has two parts, or
    // three when paused, joined by " - ".
    val subtitle = listOfNotNull(
        ocPlural(OcPlural.desktop_local_feeds, status.feeds, status.feeds),
        lastText,
        if (status.pausedOnBattery) ocString(OcStr.desktop_local_paused) else null,
    ).joinToString(" - ")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocTestId("desktop.local.engine")
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
    ) {
        Text(ocString(OcStr.desktop_local_title), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The export action and its outcome line. Tapping runs the exporter; the result line shows how many
 *  shows were written, or why not. */
@Composable
private fun OpmlRow(opml: OpmlExport) {
    val title = ocString(OcStr.desktop_opml_export)
    val result = opml.result
    // A null result yields no notice, so only the title and hint show. `signedOut` is checked
    // below only for Saved results.
    val notice = when (result) {
        is OpmlResult.Saved -> ocPlural(OcPlural.desktop_opml_done, result.count, result.count)
        OpmlResult.NoShows -> ocString(OcStr.desktop_opml_none)
        OpmlResult.Failed -> ocString(OcStr.desktop_opml_failed)
        null -> null
    }
    // The whole row is the action's tap target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(title, Role.Button, onClick = remember(opml) { { opml.export() } })
            .ocTestId("desktop.opml.export")
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Text(
            ocString(OcStr.desktop_opml_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier.ocTestId("desktop.opml.notice"),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The export was written while signed out: show the sign-in notice.
        if (result is OpmlResult.Saved && result.signedOut) {
            Text(
                ocString(OcStr.desktop_opml_signin),
                modifier = Modifier.ocTestId("desktop.opml.signin"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Manual OPML import. Tapping opens the file picker; the chosen file's bytes are handed to
 * [PersonalFeedsController.importOpml]. The line below shows the outcome via [outcomeText].
 */
@Composable
private fun OpmlImportRow(personal: PersonalFeedsController) {
    val title = ocString(OcStr.desktop_opml_import)
    // A null from the picker is ignored, so nothing is imported and the last outcome line stays as
    // it was.
    val onPicked: (ByteArray?) -> Unit = remember(personal) {
        { bytes -> if (bytes != null) personal.importOpml(bytes) }
    }
    // `onPicked` is remembered per controller, so the picker sees the same callback across
    // recompositions.
    val pick = rememberDesktopOpmlPicker(onPicked)
    // The notice depends on both the last outcome and the busy flag. A null result hides the line
    // below.
    val notice = outcomeText(outcome = personal.ui.outcome, busy = personal.ui.busy)
    // Tapping is a no-op while an import is in flight -- guard in the closure.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(title, Role.Button, onClick = remember(personal, pick) { { if (!personal.ui.busy) pick() } })
            .ocTestId("desktop.opml.import")
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Text(
            ocString(OcStr.desktop_opml_import_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (notice != null) {
            Text(
                notice,
                modifier = Modifier.ocTestId("desktop.opml.import.notice"),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Transcription: the switch plus a panel holding the Download / Cancel / Remove controls for the
 * on-device model.
 */
@Composable
fun TranscribeRows(t: TranscribeControls) {
    SwitchRow(
        title = ocString(OcStr.desktop_transcribe_switch_title),
        hint = ocString(OcStr.desktop_transcribe_switch_hint),
        on = t.on,
        tag = "desktop.transcribe.switch",
        onToggle = remember(t) { { t.turn(!t.on) } },
    )
    // Model panel: shown while transcription is on; while it is off, only when the model is present.
    val phase = t.model
    // Returning here drops the whole panel. While transcription is off, the panel appears only for
    // Ready, so Remove stays reachable. A Downloading, Absent or Failed model shows nothing until
    // the switch is turned back on.
    if (!t.on && phase != ModelUi.Ready) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.prefRowPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // Absent and Failed share one branch and differ only in the status text. Both offer
        // Download.
        when (phase) {
            ModelUi.Absent, ModelUi.Failed -> {
                Text(
                    ocString(
                        if (phase == ModelUi.Failed) OcStr.desktop_transcribe_model_failed
                        else OcStr.desktop_transcribe_model_hint
                    ),
                    modifier = Modifier.ocTestId("desktop.transcribe.model.status"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Starts the on-device model download.
                TextButton(
                    onClick = remember(t) { t::download },
                    modifier = Modifier.ocTestId("desktop.transcribe.model.download"),
                ) {
                    Text(ocString(OcStr.desktop_transcribe_model_download), style = MaterialTheme.typography.bodyMedium)
                }
            }
            is ModelUi.Downloading -> {
                // Download progress in percent.
                Text(
                    ocString(OcStr.desktop_transcribe_model_downloading, phase.percent),
                    modifier = Modifier.ocTestId("desktop.transcribe.model.status"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Cancels the in-flight model download.
                TextButton(
                    onClick = remember(t) { t::cancelDownload },
                    modifier = Modifier.ocTestId("desktop.transcribe.model.cancel"),
                ) {
                    Text(ocString(OcStr.desktop_transcribe_model_cancel), style = MaterialTheme.typography.bodyMedium)
                }
            }
            ModelUi.Ready -> {
                // Removes the downloaded model.
                TextButton(
                    onClick = remember(t) { t::remove },
                    modifier = Modifier.ocTestId("desktop.transcribe.model.remove"),
                ) {
                    Text(ocString(OcStr.desktop_transcribe_model_remove), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Per-show auto-download toggle on a subscription's page, for the given `podcastId`. While the app-wide
 * master switch is off, the row shows the master hint.
 */
@Composable
fun AutoShowSwitchRow(podcastId: String, auto: AutoSwitches) {
    // The closure captures this read of `on`, so `on` is a remember key. Without it, the closure
    // would keep the first value and every tap would write the same state.
    val on = auto.isShowOn(podcastId)
    Column(modifier = Modifier.fillMaxWidth()) {
        SwitchRow(
            title = ocString(OcStr.auto_downloads_show),
            hint = if (auto.on) null else ocString(OcStr.desktop_auto_hint),
            on = on,
            tag = "desktop.auto.show",
            onToggle = remember(podcastId, auto, on) { { auto.setShow(podcastId, !on) } },
        )
    }
}

/**
 * The notification offer dialog, shown only while [NotifyChoice.offering]. The yes button answers true;
 * the no button and dismissing answer false.
 */
@Composable
fun NotifyOffer(notify: NotifyChoice) {
    // Returning before the dialog removes it from composition as soon as `offering` turns false.
    if (!notify.offering) return
    // Dismissing outside the dialog and pressing No both answer false, so the offer has exactly
    // two outcomes.
    AlertDialog(
        onDismissRequest = remember(notify) { { notify.answer(false) } },
        modifier = Modifier.ocTestId("desktop.notify.offer"),
        title = { Text(ocString(OcStr.desktop_notify_offer_title), style = MaterialTheme.typography.titleMedium) },
        text = { Text(ocString(OcStr.desktop_notify_offer_body), style = MaterialTheme.typography.bodyMedium) },
        confirmButton = {
            TextButton(
                onClick = remember(notify) { { notify.answer(true) } },
                modifier = Modifier.ocTestId("desktop.notify.offer.yes"),
            ) { Text(ocString(OcStr.desktop_notify_offer_yes), style = MaterialTheme.typography.bodyMedium) }
        },
        dismissButton = {
            TextButton(
                onClick = remember(notify) { { notify.answer(false) } },
                modifier = Modifier.ocTestId("desktop.notify.offer.no"),
            ) { Text(ocString(OcStr.desktop_notify_offer_no), style = MaterialTheme.typography.bodyMedium) }
        },
    )
}
