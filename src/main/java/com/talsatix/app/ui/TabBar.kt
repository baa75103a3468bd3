/*
 * Draws the compact window's bottom bar. It has one equally weighted TabButton for each tab passed
 * in, followed by a More button. Labels come from tabLabel and test ids from tabTestId, so tests
 * can find a tab by its enum name.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Test id of a tab's button; the More button is [TAB_MORE_ID]. */
fun tabTestId(tab: Tab): String = "tab." + tab.name.lowercase()
/**
 * Test id of the More button, kept apart from the per-tab ids.
 */
const val TAB_MORE_ID = "tab.more"

/** The tab's name. */
@Composable
fun tabLabel(tab: Tab): String = ocString(
    when (tab) {
        // The when has no else, so every Tab must have a string here.
        Tab.WAVES -> OcStr.tab_home
        Tab.SEARCH -> OcStr.tab_search
        Tab.RADIO -> OcStr.tab_radio
        Tab.PODCASTS -> OcStr.tab_podcasts
        Tab.LIBRARY -> OcStr.tab_library
        Tab.YOU -> OcStr.tab_you
    },
)

/** The compact window's bottom bar: one button per tab, then More. */
@Composable
fun TabBar(current: Tab, onTab: (Tab) -> Unit, onMore: () -> Unit, tabs: List<Tab>) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = OcDimens.smallGap)) {
            // Only the tabs in the list are drawn, in list order; the current tab is bold and
            // coloured primary.
            tabs.forEach { tab ->
                TabButton(tabLabel(tab), tab == current, tabTestId(tab), Modifier.weight(1f)) { onTab(tab) }
            }
            // More is never drawn as selected, whatever the current tab.
            TabButton(ocString(OcStr.tab_more), false, TAB_MORE_ID, Modifier.weight(1f), onMore)
        }
    }
}

@Composable
internal fun TabButton(label: String, selected: Boolean, id: String, modifier: Modifier, onClick: () -> Unit) {
    // Selection changes only the label's colour and weight. Long labels are cut to one line with
    // an ellipsis so the equal widths hold.
    TextButton(onClick, modifier.ocTestId(id)) {
        Text(
            label,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
