/*
 * Draws a full-height side bar with one button per entry of [tabs], in the given order, and a More
 * button last. [labels] only changes the width here, 200 dp against 96 dp. A tab shows as selected
 * when it equals [tab]. More is never shown as selected, and tapping it calls [onMore] rather than
 * [onTab].
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The wide frame's tabs down the side, then More; with [labels] it is a wider sidebar. */
@Composable
fun NavRail(tab: Tab, onTab: (Tab) -> Unit, onMore: () -> Unit, labels: Boolean, tabs: List<Tab>) {
    Surface(Modifier.fillMaxHeight().width(if (labels) 200.dp else 96.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(vertical = OcDimens.gap)) {
            // An empty [tabs] list leaves only the More button.
            tabs.forEach { t ->
                TabButton(tabLabel(t), t == tab, tabTestId(t), Modifier.fillMaxWidth()) { onTab(t) }
            }
            TabButton(ocString(OcStr.tab_more), false, TAB_MORE_ID, Modifier.fillMaxWidth(), onMore)
        }
    }
}
