package com.talsatix.desktop.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.TabBar
import com.talsatix.app.ui.TopBar
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.ocString

/** Bars: modo titular — brand + settings + mic; detalle con back; tab bar. */
@Composable
fun BarsGallery() {
    Column(Modifier.fillMaxWidth().padding(vertical = OcDimens.gap), verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // Header mode: empty title, brand text instead, settings and mic on, back off. All
        // handlers are no-ops, so taps do nothing in the gallery.
        TopBar(
            title = "", showBack = false, showSettings = true, showMic = true,
            onBackTap = {}, onSettingsTap = {}, onMicDown = {}, onMicUp = {},
            brandText = BarsKeys.BRAND, brandMaxLines = 3,
        )
        // Detail mode: only back is shown, with a title resolved through ocString.
        TopBar(
            title = ocString(BarsKeys.detailTitle), showBack = true,
            showSettings = false, showMic = false, onBackTap = {}, onSettingsTap = {}, onMicDown = {}, onMicUp = {},
        )
        // WAVES is a fixed selection.
        TabBar(selected = Tab.WAVES, onSelect = {}, onMicDown = {})
    }
}
