package com.talsatix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

const val MORE_SHEET_ID = "more.sheet"

/** Test id of a More row. */
fun moreRowTestId(key: String): String = "more.row.$key"

/**
 * The More sheet: [accountLeading] on top, then each section's rows the host can open. A row
 * to a tab root goes to [onTab] when given, other screens to [onNativeTab], pages by path to
 * [onOpenPath] and "oc-local:" pages to [onOpenLocal]; every tap closes the sheet.
 */
@Composable
fun MoreSheet(
    sections: List<Pair<MoreSection, List<MoreRow>>>,
    onDismiss: () -> Unit,
    onNativeTab: (Screen) -> Unit,
    onTab: ((Tab) -> Unit)?,
    onOpenPath: (String) -> Unit,
    onOpenLocal: (String) -> Unit,
    accountLeading: (@Composable () -> Unit)?,
) {
    val canOpen = LocalCanOpen.current
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.tab_more)) {
        Column(Modifier.verticalScroll(rememberScrollState()).ocTestId(MORE_SHEET_ID)) {
            accountLeading?.let { ListRow(null, it, {}) }
            sections.forEach { (section, rows) ->
                val shown = rows.filter { (it.target as? MoreTarget.Native)?.screen?.let(canOpen) ?: true }
                if (shown.isEmpty()) return@forEach
                Text(
                    ocString(section.title),
                    Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                shown.forEach { row ->
                    ListRow(
                        onClick = {
                            onDismiss()
                            when (val t = row.target) {
                                is MoreTarget.Native ->
                                    if (t.screen is Screen.Root && onTab != null) onTab(t.screen.tab) else onNativeTab(t.screen)
                                is MoreTarget.Page ->
                                    if (t.path.startsWith("oc-local:")) onOpenLocal(t.path) else onOpenPath(t.path)
                            }
                        },
                        leading = {},
                        content = { Text(ocString(row.label), style = MaterialTheme.typography.bodyLarge) },
                        modifier = Modifier.ocTestId(moreRowTestId(row.key)),
                    )
                }
            }
        }
    }
}

/** The letter an avatar shows: from the display name, else the user name. */
fun youInitial(name: String?, user: String?): String =
    (name?.trim()?.takeIf { it.isNotEmpty() } ?: user?.trim().orEmpty()).take(1).uppercase()
