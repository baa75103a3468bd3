package com.talsatix.desktop.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.TabBar
import com.talsatix.app.ui.TopBar
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.nav.desktopTabs
import com.talsatix.ui.strings.ocString

/** Bars: modo titular — brand + settings + mic; detalle con back; tab bar. */
@Composable
fun BarsGallery() {
    Column(Modifier.fillMaxWidth().padding(vertical = OcDimens.gap), verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // Header mode: the brand as title, search and settings on, back off. All
        // handlers are no-ops, so taps do nothing in the gallery.
        TopBar(
            title = BarsKeys.BRAND, back = false, search = true, downloads = false,
            onBack = {}, onSearch = {}, onDownloads = {}, onAdd = {},
            syncing = false, onSettings = {}, barAction = null, height = 48.dp,
        )
        // Detail mode: only back is shown, with a title resolved through ocString.
        TopBar(
            title = ocString(BarsKeys.detailTitle), back = true, search = false, downloads = false,
            onBack = {}, onSearch = {}, onDownloads = {}, onAdd = {}, syncing = false, onSettings = null, barAction = null, height = 48.dp,
        )
        // WAVES is a fixed selection.
        TabBar(current = Tab.WAVES, onTab = {}, onMore = {}, tabs = desktopTabs)
    }
}
