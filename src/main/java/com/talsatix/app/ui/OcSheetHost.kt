/*
 * Shows modal bottom sheets either in place or through a shared host that draws them above other
 * content. On every recomposition, OcBottomSheet copies its latest title, dismiss callback,
 * composition locals and content into a remembered entry. It registers that entry with the host
 * for as long as it stays composed. OcSheetHost renders each registered entry through SheetFrame.
 * Because the entry's fields are snapshot state, a sheet drawn by the host follows its caller's
 * recompositions, and the captured locals let its content see the caller's values.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The open bottom sheets, newest last; [OcSheetHost] draws them over the content. */
class SheetHostState {
    /**
     * A snapshot list, so adding or removing an entry recomposes OcSheetHost. Later entries are
     * drawn on top.
     */
    internal val sheets = mutableStateListOf<SheetEntry>()
}

internal class SheetEntry {
    var title by mutableStateOf<String?>(null)
    /**
     * A no-op until the owning OcBottomSheet writes its callback on first composition.
     */
    var onDismiss by mutableStateOf({})
    /**
     * Null only before the first write. SheetFrame then composes the content with the locals where
     * it is drawn.
     */
    var locals by mutableStateOf<CompositionLocalContext?>(null)
    var content by mutableStateOf<@Composable ColumnScope.() -> Unit>({})
}

/**
 * Remembered so that the same sheet list survives recomposition of the host's caller.
 */
@Composable
fun rememberSheetHostState(): SheetHostState = remember { SheetHostState() }

/** Where [OcBottomSheet]s go; without a host a sheet draws in place. */
val LocalSheetHost: ProvidableCompositionLocal<SheetHostState?> = staticCompositionLocalOf { null }

/** Whether sheets show a close button in their header. */
val LocalSheetCloseButton: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * A modal sheet at the bottom of the window, open while composed. A tap on the scrim, the close
 * button or the back action (Esc) calls [onDismiss]. The content keeps the locals of this call site.
 */
@Composable
fun OcBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val host = LocalSheetHost.current
    val entry = remember { SheetEntry() }
    // These writes run on every recomposition and update the host's copy without re-registering
    // it.
    entry.title = title
    entry.onDismiss = onDismiss
    entry.locals = currentCompositionLocalContext
    entry.content = content
    // The back handler belongs to the call site, even when the host draws the sheet.
    OcBackHandler(onBack = onDismiss)
    // Without a host, the frame is composed right here, so it covers only the space its caller
    // gives it.
    if (host == null) {
        SheetFrame(entry)
        return
    }
    // Keyed on the host, so a new host gets the entry and the old one loses it. Leaving
    // composition removes the sheet, and that is how it closes.
    DisposableEffect(host) {
        host.sheets.add(entry)
        onDispose { host.sheets.remove(entry) }
    }
}

/** Draws the open sheets of [LocalSheetHost] over everything drawn before it. */
@Composable
fun OcSheetHost() {
    val host = LocalSheetHost.current ?: return
    // Each entry gets its own full-size frame. With two sheets open, the newer scrim covers the
    // older sheet.
    host.sheets.forEach { SheetFrame(it) }
}

@Composable
private fun SheetFrame(entry: SheetEntry) {
    val closeButton = LocalSheetCloseButton.current
    // A tap on the scrim dismisses this frame's entry. A null indication means no ripple shows.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, null) { entry.onDismiss() }
            .testTag(SHEET_SCRIM_ID),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Caps the sheet at 90% of the available height, so a band of scrim stays tappable above
        // tall content. For example, 800 dp of height allows 720 dp.
        val maxSheet = maxHeight * 0.9f
        // The empty clickable consumes taps inside the sheet, so they do not reach the scrim and
        // dismiss it.
        Surface(
            Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheet)
                // Taps inside the sheet stay in it.
                .clickable(remember { MutableInteractionSource() }, null) {},
            shape = RoundedCornerShape(topStart = OcDimens.cardCorner, topEnd = OcDimens.cardCorner),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(bottom = OcDimens.gap)) {
                // The header appears when there is a title or a close button. With a button but no
                // title, the text is empty and the button still sits at the end.
                if (entry.title != null || closeButton) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = OcDimens.screenPadding, top = OcDimens.smallGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title take the free width, which pushes the close
                        // button to the end.
                        Text(
                            entry.title.orEmpty(),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (closeButton) {
                            IconButton(onClick = entry.onDismiss, modifier = Modifier.testTag(SHEET_CLOSE_ID)) {
                                Icon(ocIcon(OcIcon.window_close), ocString(OcStr.desktop_window_close))
                            }
                        }
                    }
                }
                // The caller's captured locals are provided again, so the content reads the call
                // site's values even when composed inside the host.
                val locals = entry.locals
                if (locals == null) entry.content(this)
                else CompositionLocalProvider(locals) { entry.content(this) }
            }
        }
    }
}

/** Test ids of the sheet's scrim and close button. */
const val SHEET_SCRIM_ID: String = "oc.sheet.scrim"
const val SHEET_CLOSE_ID: String = "oc.sheet.close"
