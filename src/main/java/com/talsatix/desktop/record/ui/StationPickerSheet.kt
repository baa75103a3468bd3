package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.OcTextField
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/** Picks the station to record: a radio search, else the listener's stations and recent ones. */
@Composable
fun StationPickerSheet(flow: RecordFlow, onDismiss: () -> Unit, onPick: (PickStation) -> Unit) {
    val choices = flow.choices
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<PickStation>?>(null) }
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty() || choices == null) { found = null; return@LaunchedEffect }
        delay(300)
        // An answer to an older query is dropped.
        choices.search(q) { if (query.trim() == q) found = it }
    }
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_record_selectAudioOrVideo)) {
        OcTextField(query, { query = it }, ocString(OcStr.desktop_record_picker_search), RecordTestIds.PICKER_SEARCH)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding)) {
            val results = found
            if (results != null) {
                if (results.isEmpty()) Heading(ocString(OcStr.desktop_record_picker_none))
                results.forEach { PickRow(it, onPick) }
            } else if (choices != null) {
                if (choices.favorites.isNotEmpty()) Heading(ocString(OcStr.desktop_record_picker_favorites))
                choices.favorites.forEach { PickRow(it, onPick) }
                if (choices.recents.isNotEmpty()) Heading(ocString(OcStr.desktop_record_picker_recents))
                choices.recents.forEach { PickRow(it, onPick) }
            }
        }
    }
}

@Composable
private fun PickRow(s: PickStation, onPick: (PickStation) -> Unit) {
    OcRow(
        title = s.name,
        meta = null,
        logo = s.logo,
        planned = true,
        modifier = Modifier.ocClickable(s.name, Role.Button) { onPick(s) },
    )
}
