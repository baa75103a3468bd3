package com.talsatix.app.browse

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.talsatix.app.detail.DetailPage
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.StationRow
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Stations near this computer; a tap plays one. */
@Composable
fun NearbyScreen(nearby: NearbyController, reachability: Reachability, onPush: (Screen) -> Unit, modifier: Modifier) {
    LaunchedEffect(nearby) { nearby.refresh() }
    if (nearby.noLocation) {
        LazyColumn(modifier.ocTestId("nearby")) { item { PageNote(ocString(OcStr.nearby_no_location)) } }
        return
    }
    DetailPage(nearby.state, nearby::refresh, modifier, "nearby") { list ->
        items(list, key = { it.id }) { StationRow(it, onPush) }
    }
}
