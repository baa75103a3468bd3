package com.talsatix.app.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.text.DateFormat
import java.util.Date

/** The station directory on this computer: how many stations, from when, and Check now. */
@Composable
fun StationCatalogRow(catalog: StationCatalogController, modifier: Modifier = Modifier) {
    val ui = catalog.state
    Row(modifier.ocTestId("catalog.row"), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(ocString(OcStr.catalog_title))
            val line = when {
                ui.busy -> ocString(OcStr.home_loading)
                ui.fetchedAtMs == null -> ocString(OcStr.catalog_none)
                else -> ocString(OcStr.catalog_count, ui.stations, DateFormat.getDateInstance(DateFormat.DEFAULT, LocalOcLocale.current.locale).format(Date(ui.fetchedAtMs)))
            }
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        OutlinedButton(catalog::refreshNow, enabled = !ui.busy) { Text(ocString(OcStr.catalog_check)) }
    }
}
